/*
 * Routes navigations, page events and resource requests of the app's WebViews through the owning
 * activity and its security profile. shouldOverrideUrlLoading sends http/https links to an
 * external app, sends tel and mailto links to the dialer or mail app when the profile allows them,
 * and reads sde-smt-fw URLs off the UI thread before passing host, path and query to the
 * activity's processMessage. Other http, https, file and offline URLs are checked against the
 * default-browser list and the white list, and shouldInterceptRequest serves offline URLs from the
 * contents directory. Navigation sets isGet, which the next startTimer reads to pick its timeout.
 * The two brightness methods share the saved brightness and its flag.
 */
package com.zenlabex.jp.sbrowser4android.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.comm.SdeCommSaveSession;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnDefaultBrowserUrl;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnDialog;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnErrorManager;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnJSAllow;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogOperation;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnTimeOutParser;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnWhiteList;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiCustomEditText;
import com.zenlabex.jp.sbrowser4android.util.BackgroundExecutor;
import com.zenlabex.jp.sbrowser4android.util.TaskQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FilenameUtils;

/**
 * SdeUiWebViewClientクラス
 */
public class SdeUiWebViewClient extends WebViewClient {

	/** URLスキーマ：http */
	private static final String SCHEME_HTTP = "http";

	/** URLスキーマ：https */
	private static final String SCHEME_HTTPS = "https";

	/** URLスキーマ:file */
	private static final String SCHEME_FILE = "file";

	/** URLスキーマ:offline */
	public static final String SCHEME_OFFLINE = "offline";

	/** スキーマ:sde-smt-fw */
	private static final String SCHEME_SDE = "sde-smt-fw";

	/** 遷移先メールアプリ名 */
	private static final String LINK_MAIL_PACKAGE_NAME = "com.google.android.gm";

	/** TO SdeCntlTopActivity */
	private SdeCntlTopActivity mActivity = null;

	/** タイマー */
	private Timer timer = null;

	/** タイマー用 */
	private boolean isGet = false;

	/** ハンドラ */
	final android.os.Handler mHandler = new android.os.Handler();

	/** クラス名 */
	private final String TAG = this.getClass().getSimpleName();


	/** 画面の明るさプロパティのバックアップ */
	private float beforeScreenBrightness ;

	/** 画面明度の変更状態(true=変更あり) */
	private boolean screenBrightnessFlg = false;

	/**
	 * デフォルトコンストラクタ
	 */
	protected SdeUiWebViewClient(){

		// Builds a client with no activity; most callbacks below read mActivity, so they need an
		// instance made with the other constructor.
		mActivity = null;

	}
	/**
	 * コンストラクタ
	 *
	 * @param act SdeCntlTopActivity
	 */
	public SdeUiWebViewClient(SdeCntlTopActivity act){

		mActivity = act;

	}

	/**
	 * 画面遷移時に呼ばれる処理
	 *
	 * @return boolean true=アプリ内で処理、false=WebView内で処理
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {

		Uri url = request.getUrl();
	 	final String sURL = url.toString();

		SdeCmnLogTrace.d(TAG, "shouldOverrideUrlLoading#IN URL:" + sURL);

		// add log.
		SdeCmnLogOperation.transition(view.getContext(), sURL) ;

		// Marks that the latest navigation came through here, so the next startTimer picks the GET
		// timeout; startTimer clears it again.
		isGet = true;

		try {

			// Lowercased copy used only for the prefix tests, so "HTTP:" and "Tel:" match too; the
			// original sURL is what gets launched.
			String tmpUrl = sURL.toLowerCase();
			if (tmpUrl.startsWith("http:") || tmpUrl.startsWith("https:"))
			{
				if(tmpUrl.startsWith("http:") || tmpUrl.startsWith("https:"))
				{
					// http, httpsの場合は別ブラウザを起動して、読み込み終了。
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
					// Hands the web link to whichever app handles ACTION_VIEW; returning true
					// keeps the WebView from loading it.
					mActivity.startActivity(intent);
					return true;
				}
			}
			else if(tmpUrl.startsWith("tel:"))
			{
				// After the dialer is launched, control goes on to the scheme checks below; tel
				// matches none of the handled schemes, so it ends in the invalid-URL log and the
				// final true.
				launchTelApp(sURL);
			}
			else if(tmpUrl.startsWith("mailto:"))
			{
				launchMailApp(sURL);
			}
			else if (isQRscreen(tmpUrl) ) {
				// QRコード解析画面へ遷移の場合、明るさを最大にする
				upScreenBrightness();
			}
			else if ( ! isQRscreen(tmpUrl) ) {
				// QRコード解析画面へ以外へ遷移の場合、明るさを元に戻す
				downScreenBrightness();
			}
		}
		catch (Exception e){
			// Failures here, such as no app for the ACTION_VIEW intent, are only logged, and the
			// scheme checks below still run.
			SdeCmnLogTrace.e(TAG, e.getMessage());
		}

		try
		{
			// compareTo == 0 is an exact, case-sensitive match on the scheme string as Uri parsed
			// it.
			if (url.getScheme().compareTo(SCHEME_SDE) == 0) {

				AtomicReference<String> ref_tag = new AtomicReference<>();
				AtomicReference<String> ref_host = new AtomicReference<>();
				AtomicReference<String> ref_path = new AtomicReference<>();
				AtomicReference<String> ref_query = new AtomicReference<>();
				// Tag, host, path and query are read on the background executor into the
				// AtomicReferences, which carry them to the UI-thread callback below.
				CompletableFuture<Void> future = BackgroundExecutor.supplyAsync(() -> {
					ref_tag.set((String) view.getTag());
					ref_host.set(url.getHost().toLowerCase());
					ref_path.set(url.getPath().substring(1).toLowerCase());
					ref_query.set(url.getEncodedQuery());
				});
				// The queued task waits for the future and then runs on the UI thread;
				// whenComplete fires even if the background read threw, leaving the references
				// null, which the literal-first equals calls tolerate.
				TaskQueue.main.add(queue -> future.whenComplete((result, throwable) -> mActivity.runOnUiThread(() -> {
					// The sdedemo/finish pair closes the activity, but the widget check after it
					// still runs.
					if ("sdedemo".equals(ref_host.get()) && "finish".equals(ref_path.get())) {
						mActivity.finish();
					}
					if (mActivity.mWidgetManager.isWidget(ref_tag.get())) {
						SdeUiWidgetWebView webView = (SdeUiWidgetWebView)view;
						SdeCmnLogTrace.d(TAG, "js_allow_url#checkUrl: " + webView.getUrl());
						// A page whose URL fails the JavaScript allow list gets a toast, and
						// processMessage receives only the tag, with null host, path and query.
						if (!SdeCmnJSAllow.checkUrl(mActivity, webView.getUrl())) {
							SdeCmnLogTrace.d(TAG, "js_allow_url#checkUrl:false");
							Toast.makeText(mActivity, R.string.warning_msg_not_allowed_js_url, Toast.LENGTH_SHORT).show();
							mActivity.processMessage(ref_tag.get(), null, null, null);
						} else {
							SdeCmnLogTrace.d(TAG, "js_allow_url#checkUrl:true");
							mActivity.processMessage(ref_tag.get(), ref_host.get(), ref_path.get(), ref_query.get());
						}
					}
					// Runs at the end of every path through this callback, including tags that are
					// not widgets, completing the queued task.
					queue.setResult(null);
				})));
			}
			else if (true == (url.getScheme().compareTo(SCHEME_HTTP) == 0 || url.getScheme().compareTo(SCHEME_HTTPS) == 0 ||
					url.getScheme().compareTo(SCHEME_FILE) == 0 ||
					url.getScheme().compareTo(SCHEME_OFFLINE) == 0))
			{
				SdeUiWidgetWebView webview = null;
				String widgetUrl = null;
				String widgetTitle =null;
				/* 既定ブラウザで開くURLの確認 */
				if(SdeCmnDefaultBrowserUrl.execDefaultBrowserUrl(mActivity, sURL, view))
				{
					// The default-browser list took this URL, so the WebView load is stopped. If
					// the current view has no URL or the edit text has no title, the tab is closed
					// as well.
					webview = (SdeUiWidgetWebView)view;
					widgetUrl = webview.getUrl();
					widgetTitle = SdeUiCustomEditText.getTitle();
					/* 遷移前の画面のURLが存在しないまたはタイトルが入力されていない*/
					if(null == widgetUrl || null == widgetTitle)
					{
						/* アプリ起動時の画面を閉じる */
						mActivity.closeTabWidget(webview);

					}
					return true;
				}
				/* ホワイトリスト確認 */
				if(SdeCmnWhiteList.execWhiteList(mActivity, sURL, view))
				{
					// A white-listed URL returns false, so the WebView loads it itself.
					return false;
				}
				else
				{
					// Not white-listed, so the load is blocked. The startup tab is closed only
					// when there is no prior URL or title and the profile sets no white-list error
					// URL.
					webview = (SdeUiWidgetWebView)view;
					widgetUrl = webview.getUrl();
					widgetTitle = SdeUiCustomEditText.getTitle();
					/*（遷移前の画面のURLが存在しないまたはタイトルが入力されていない） */
					/*and（許可しないリストのエラー遷移先URLが存在しない）*/
					if((null == widgetUrl || null == widgetTitle)
						&& mActivity.getmSecurityProfileParser().getWhitelistErrorUrl().isEmpty())
					{
						/* アプリ起動時の画面を閉じる */
						mActivity.closeTabWidget(webview);
					}

					return true;
				}
			}
			else
			{
				/* about:blank対応 */
				if(sURL.equals("about:blank"))
				{
					// about:blank is the only other URL the WebView may load; any other scheme is
					// just logged and blocked by the final return true.
					SdeCmnLogTrace.d(TAG, "shouldOverrideUrlLoading#OUT about:blank");
					return false;
				}
				/* 不正URLの場合
				 *  エラー出力のみ行う。
				 */
				SdeCmnLogTrace.w(TAG, "shouldOverrideUrlLoading# Screen:"+mActivity.mScreenName +", Invalid url:" + sURL);
			}
		}
		catch(Exception e)
		{
			SdeCmnLogTrace.w(TAG, "shouldOverrideUrlLoading# Exception", e);
			HashMap<String, String> logReplaceMap = new HashMap<String, String>();
			logReplaceMap.put("exceptionMsg", e.getMessage());
			// The exception message is passed to the error manager under the key exceptionMsg,
			// together with these fixed codes.
			SdeCmnErrorManager.handleError(14, 999999, logReplaceMap);
		}
		SdeCmnLogTrace.d(TAG, "shouldOverrideUrlLoading#OUT TRUE");
		// Reached by tel, mailto, sde-smt-fw and unknown schemes, and after an exception; true
		// means the WebView does not load the URL.
		return true;
	}

	/**
	 * QRコード解析画面に遷移したかを判定する。
	 * @param tmpUrl
	 */
	private boolean isQRscreen(String tmpUrl) {

		String widgetFileName = null;

		// The file name of the current widget page is looked up before any scheme test, so
		// mWidgetWebView must already be set.
		widgetFileName = SdeUiWidgetWebView.getFileName(mActivity.mWidgetWebView.getUrl());

		// For sde-smt-fw links the decision rests on the page currently shown, not on the link:
		// LSS0108.html or LSS0021.html counts as the QR screen.
		if ( tmpUrl.startsWith("sde-smt-fw:")){
			if(  widgetFileName.equals("LSS0108.html") ||
				 widgetFileName.equals("LSS0021.html")  ){
				return true;
			}
		}
		else if (tmpUrl.startsWith("file:"))
		{
			// For file links, the lowercased target URL itself is tested by its ending.
			if( tmpUrl.endsWith("lss0108.html") ||
				tmpUrl.endsWith("lss0021.html") || tmpUrl.endsWith("QRBackButton")){
				return true;
			}
		}
		// Every other scheme counts as not the QR screen.
		return false ;
	}

	/**
	 * Restores the brightness saved by upScreenBrightness, and only while screenBrightnessFlg is
	 * set. Trace: the window is at -1, upScreenBrightness saves -1 and sets 1.0; a later call here
	 * sees 1.0 != -1 with the flag set, writes -1 back and clears the flag.
	 */
	public void downScreenBrightness(){

		SdeCmnLogTrace.d(TAG, "************ QRコード発行ページではありません *********");

		Window window = mActivity.getWindow();
		WindowManager.LayoutParams layout = window.getAttributes();

		if ( layout.screenBrightness != beforeScreenBrightness && screenBrightnessFlg){
			screenBrightnessFlg = false;
			layout.screenBrightness = beforeScreenBrightness;
			mActivity.getWindow().setAttributes(layout);
		}

		return ;
	}

	private void upScreenBrightness(){

		Window window = mActivity.getWindow();
		WindowManager.LayoutParams layout = window.getAttributes();

		// Saves and raises the brightness only when it is not already raised and not already full,
		// so repeated QR navigations keep the first saved value instead of overwriting it with
		// 1.0. If the window was already full, nothing is saved and downScreenBrightness leaves it
		// unchanged.
		if ( screenBrightnessFlg == false &&
			 layout.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL ){
			beforeScreenBrightness = layout.screenBrightness;
			screenBrightnessFlg = true;
			layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			mActivity.getWindow().setAttributes(layout);
		}

		SdeCmnLogTrace.d(TAG, "************ QRコード発行ページです ***********");

		return ;
	}

	private void launchMailApp(String sURL)
	{
		// A nonzero mailto_link profile value allows opening the link with ACTION_VIEW; zero shows
		// a notice instead, and a device with no app for the intent shows an error dialog.
		if(0 != mActivity.getmSecurityProfileParser().getMailto_link()) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));

			try {
				mActivity.startActivity(sendIntent);
			} catch (ActivityNotFoundException e) {
				SdeCmnLogTrace.e(TAG, "openMail#exception = " + e.getMessage());
				SdeCmnDialog.showAlertDialog(mActivity, R.string.error, R.string.error_msg_mail_start);
			}
		}else{
			SdeCmnDialog.showAlertDialog(mActivity, R.string.notice, R.string.warning_msg_mail_start);
		}
	}

	/**
	 * 電話アプリを起動する
	 */
	private void launchTelApp(String url)
	{
		SdeCmnLogTrace.d(TAG, "launchTelApp#IN");
		// Same gate for tel links, through getTelLink. ACTION_DIAL opens the dialer with the
		// number filled in and places no call.
		if(0 != mActivity.getmSecurityProfileParser().getTelLink())
		{
			Intent ittTel = null;

			SdeCmnLogTrace.d(TAG, "launchTelApp#tel link");
			try
			{
				Uri uri = Uri.parse(url);
				ittTel = new Intent(Intent.ACTION_DIAL, uri);
				mActivity.startActivity(ittTel);
			}
			catch (Exception e)
			{
				// Any failure, not only a missing dialer, ends in the phone-start error dialog.
				SdeCmnLogTrace.e(TAG, "shouldOverrideUrlLoading# Exception", e);
				SdeCmnDialog.showAlertDialog(mActivity, R.string.error, R.string.error_msg_phone_start);
			}
		}
		else
		{
			SdeCmnLogTrace.d(TAG, "launchTelApp#tel link err");
			SdeCmnDialog.showAlertDialog(mActivity, R.string.notice, R.string.warning_msg_tel_start);
		}
		SdeCmnLogTrace.d(TAG, "launchTelApp#OUT");
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		SdeCmnLogTrace.d(TAG, "onPageStarted#IN");
		super.onPageStarted(view, url, favicon);

		SdeUiWidgetManager wm = mActivity.getmWidgetManager();
		// The view is cast to SdeUiWidgetWebView, so this client must only be set on that type;
		// views that are not widgets return right after.
		SdeUiWidgetWebView sdeWebView = (SdeUiWidgetWebView) view;
		if(!wm.isWidget(sdeWebView.getWidgetName()))
		{
			return;
		}

		SdeUiWidgetWebView webView = mActivity.getmWidgetWebView();
		// When another widget is currently shown, the one whose page is starting is brought to the
		// front and resumed.
		if(null != webView && !webView.getWidgetName().equals(sdeWebView.getWidgetName()))
		{
			mActivity.dispTabWidget(sdeWebView);
			mActivity.getmWidgetWebView().onResume();
		}
		SdeCmnLogTrace.d(TAG, "onPageStarted#OUT");
	}

	/**
	 * ＷＥＢＶＩＥＷエラー発生時処理
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		SdeCmnLogTrace.d(TAG, "onReceivedError#IN");
		// After the super call, the timer is stopped so the load timeout cannot report an error
		// for a page that has already failed.
		super.onReceivedError(view, errorCode, description, failingUrl);

		//タイマーを停止する。
		stopTimer();

		SdeCmnLogTrace.d(TAG, "onReceivedError#OUT");
	}

	/**
	 * Reacts only to 404. When the profile's err_transition is nonzero and the request is for the
	 * main frame, the view loads the configured error URL; 404s on subresources and every other
	 * status are only logged.
	 */
	@Override
	public final void onReceivedHttpError(
			WebView view, final WebResourceRequest request,
			WebResourceResponse response)
	{
		SdeCmnLogTrace.d(TAG, "onReceivedHttpError#IN");
		if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			SdeCmnLogTrace.d(TAG, "onReceivedHttpError#isRedirect:"+request.isRedirect());
			if (mActivity.getmSecurityProfileParser().getErr_transition() != 0) {
				// Status Codeが404の場合は、エラー遷移先URLにブラウザをリダイレクト
				if (request.isForMainFrame()) {
					view.loadUrl(mActivity.getmSecurityProfileParser().getErr_transition_url());
				}
			}
		}
		SdeCmnLogTrace.d(TAG, "onReceivedHttpError#OUT");
	}
	/**
	 *
	 * Webviewのページ読み込み完了時に呼ばれる処理
	 *
	 * @param view WebView
	 * @param url 遷移先URL
	 */
    @Override
    public void onPageFinished(WebView view, String url)
    {
    	SdeCmnLogTrace.d(TAG, "onPageFinished#IN");
        super.onPageFinished(view, url);

        //WebPageの戻る・進むボタンのdisable
        mActivity.refreshDispStatusToolBar();
        // The view tag is the widget name; untagged views skip notifyScript, while the session is
        // saved after every finished load.
        String tag =(String)view.getTag();
        if(null != tag)
        {
        	mActivity.notifyScript(tag);
        }
		SdeCommSaveSession.saveSession();

        SdeCmnLogTrace.d(TAG, "onPageFinished#OUT");
    }

	@Override
	public final void onReceivedSslError(
			final WebView view, final SslErrorHandler handler, final SslError error) {
		// A zero ssl_security_warning cancels the load without asking. Otherwise a non-cancelable
		// dialog holds the handler until the user picks OK, which proceeds despite the certificate
		// error, or Cancel, which also stops the view loading.
		if (mActivity.getmSecurityProfileParser().getSsl_security_warning() == 0) {
			handler.cancel();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setCancelable(false);
			builder.setTitle(R.string.security_warning);
			builder.setMessage(R.string.ssl_warnings_header);
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					view.stopLoading();
					handler.cancel();
				}
			});
			if (!mActivity.isFinishing()) {
				builder.show();
			}
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {

		// The title, description and user-name arguments are passed as null; the dialog builds its
		// own input fields.
		showHttpAuthDialog(handler, host, realm, null, null, null);
	}

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
    	SdeCmnLogTrace.d(TAG, "shouldInterceptRequest#IN URL = "+url);
	    URI uri;
		try {
			uri = new URI(url);

			// Only offline URLs are served here; returning null hands the request back to the
			// WebView's normal loading, as for any other scheme or a parse failure.
			if (uri.getScheme().equals(SCHEME_OFFLINE)) {
				String fileName = FilenameUtils.getName(uri.getPath());
				if (fileName.length() == 0) {
					uri = uri.resolve("./index.html");
				}
				File file = new File(SdeCmnSettingManagerPub.getContentsDirectory(mActivity),
						uri.getPath());
				// getCanonicalPath resolves .. segments and links before the prefix test.
				// Appending File.separator stops a sibling directory whose name merely begins with
				// the contents directory name from matching.
				try {
					// コンテンツフォルダの外のファイルは返さない
					if (!file.getCanonicalPath().startsWith(
							SdeCmnSettingManagerPub.getContentsDirectory(mActivity).getCanonicalPath() + File.separator)) {
						return null;
					}
					// ストリームはWebViewが読み込み後に閉じる
					InputStream istream = new FileInputStream(file);
					// The MIME type comes from the URL's extension and is null when the extension
					// is unknown; the encoding is left null.
					String mimeType = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(
									MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
					return new WebResourceResponse(mimeType, null, istream);
				} catch (IOException e) {
					// A missing or unreadable file is logged and falls through to null.
					SdeCmnLogTrace.e(TAG, "shouldInterceptRequest# URISyntaxException", e);
				}
			}
		} catch (URISyntaxException e) {
			SdeCmnLogTrace.e(TAG, "shouldInterceptRequest# URISyntaxException", e);
		}
		return null;
    }

    /**
     * Builds files/logs/yyyy-MM-dd.txt for today, creating the logs directory and an empty file
     * when absent, and returns the path even if creation failed.
     */
    private String getLogFilePath(){
    	String logFilePath = mActivity.getBaseContext().getFilesDir() + File.separator + "logs" + File.separator;
		File logDir = new File(logFilePath);
		if(!logDir.exists())
		{
			if(!logDir.mkdir())
				SdeCmnLogTrace.d(TAG, "Make logDir failed");
			new Runnable()
			{
				public void run()
				{
					SdeCmnDialog.showAlertDialog(
							mActivity, R.string.notice, R.string.warning_msg_not_allowed_url);
					SdeCmnLogTrace.d(new Throwable().getStackTrace());

				}
			};
			new Runnable()
			{
				@Override
				public void run() {

					SdeUiWidgetWebView webViewForward = mActivity.getmWidgetWebView();
					/* アプリ起動時の画面を閉じる */
					mActivity.closeTabWidget(webViewForward);

				}
			};
		}

		// The date uses the device's default time zone and locale, so the file name changes at
		// local midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = Calendar.getInstance().getTime();
        String today = sdf.format(date) + ".txt";
		logFilePath += today;
		File file = new File(logFilePath);
		if (file.exists() == false){
			try {
				// createNewFile returning false only logs a warning.
				if(file.createNewFile() == false)
		        	SdeCmnLogTrace.w(TAG, "file.createNewFile() == false");
			} catch (Exception e) {
				SdeCmnLogTrace.d(TAG, "Make logFile failed");
			}
		}

		return logFilePath;
	}

	/*-----------------------------------------------------*/
	/* タイマー制御を開始			 					*/
	/*-----------------------------------------------------*/
    public final synchronized void startTimer() {
    	// Any running timer is cancelled first, so at most one timeout is pending per client.
    	SdeCmnLogTrace.d(TAG, "startTimer#IN");
    	//既にタイマーが存在するならば、一度破棄する
    	stopTimer();
    	timer = new Timer();
    	int time;
    	// isGet picks the timeout: when set by shouldOverrideUrlLoading it selects getTimeout,
    	// otherwise postTimeout. It is cleared at once, so a later start with no new intercepted
    	// navigation uses postTimeout.
    	if (isGet == true) {
    		time = SdeCmnTimeOutParser.getTimeout;
    	} else {
    		time = SdeCmnTimeOutParser.postTimeout;
    	}
    	isGet = false;
    	// A timeout of zero or less schedules nothing, though a Timer has already been created.
    	if (time > 0) {
    		TimerTask task = new TimerTask() {
    			@Override
    			public void run() {
    				// タイマー処理を停止
    				stopTimer();
    				// The task runs on the Timer's own thread and has already called the
    				// synchronized stopTimer, cancelling this same timer before the error is
    				// reported.
    				SdeCmnLogTrace.e(TAG, "startTimer#Timeout");

    				HashMap<String,String> logReplaceMap = new HashMap<>();
					logReplaceMap.put("timout", "timeout");
					SdeCmnErrorManager.handleError(28, 27, logReplaceMap);

    			}
    		};
    		// Seconds to milliseconds: a timeout of 30 fires after 30000 ms, and the long cast
    		// keeps the product from overflowing int.
    		timer.schedule(task, ((long)time) * 1000);
    	}
    	SdeCmnLogTrace.d(TAG, "startTimer#OUT");
    }

	/**
	 * Lays out user-name and password fields in a non-cancelable dialog; OK proceeds with the
	 * typed credentials and Cancel cancels the handler.
	 */
	private void showHttpAuthDialog(final HttpAuthHandler handler,
			final String host, final String realm, final String title,
			final String titleDesc, final String userNameOut)
	{
		LinearLayout    linear  = new LinearLayout(mActivity);
		final EditText userName = new EditText(mActivity);
		final EditText password = new EditText(mActivity);

		linear.setOrientation(LinearLayout.VERTICAL);
		userName.setHint(R.string.label_username_input);
		password.setHint(R.string.label_password_input);
		linear.addView(userName);
		linear.addView(password);
		userName.setInputType(InputType.TYPE_CLASS_TEXT);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
		.setTitle(R.string.user_authenticate)
		.setView(linear)
		.setCancelable(false)
		.setPositiveButton(R.string.okay,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String username = userName.getText().toString();
					String passwd = password.getText().toString();

					// Base64.DEFAULT ends its output with a newline: user a and password b give
					// "a:b", encoded as YTpi followed by a newline.
					String authInfo = username + ":" + passwd;
					String encoded = Base64.encodeToString(authInfo.getBytes(), Base64.DEFAULT);

					SdeCntlTopActivity.BasicAuthInfo basicAuthInfo = new SdeCntlTopActivity.BasicAuthInfo();
					basicAuthInfo.setName(host);
					basicAuthInfo.setValue(encoded);
					// The encoded pair is kept on the activity's auth list under the host. The
					// credentials are also stored on the current widget view for this host and
					// realm before the request proceeds.
					mActivity.getmAuthList().add(basicAuthInfo);
					mActivity.getmWidgetWebView().setHttpAuthUsernamePassword(host, realm, username, passwd);
					handler.proceed(username, passwd);
				}
			}
		)
		.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			}
		)
		.create();
		// The keyboard is forced visible, and focus goes to the user-name field once the dialog is
		// up.
		alertDialog.getWindow().setSoftInputMode(
		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
		userName.requestFocus();
	}

	/*-----------------------------------------------------*/
	/* タイマー制御を停止			 					*/
	/*-----------------------------------------------------*/
	public final synchronized void stopTimer() {
    	SdeCmnLogTrace.d(TAG, "stopTimer#IN");
		// Does nothing when no timer exists; otherwise it cancels pending tasks, purges them and
		// drops the reference so startTimer builds a new one.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
        }
    	SdeCmnLogTrace.d(TAG, "stopTimer#OUT");
	}
}
