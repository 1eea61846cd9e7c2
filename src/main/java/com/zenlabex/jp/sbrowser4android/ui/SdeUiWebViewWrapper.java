/*
 * Configures a WebView for the app's widget pages and keeps the widget name in the view tag, which
 * is the same tag the web view client reads. The constructors only create the view and set the
 * name; initializeWidgetParam must be called with the activity to apply the JavaScript, storage,
 * zoom, cache, user-agent and cookie settings.
 */
package com.zenlabex.jp.sbrowser4android.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;

/**
 * WebViewをラップするクラス
 *
 */
public class SdeUiWebViewWrapper extends WebView {
	
	private SdeUiWebViewClient sdeUiwebViewClient = null;
	/**
	 * A profile user agent containing this marker gets the platform default in its place:
	 * "$ORIGINAL_UA X/1" becomes the default string followed by " X/1".
	 */
	private static final String ORIGINAL_UA = "$ORIGINAL_UA";

	public SdeUiWebViewWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SdeUiWebViewWrapper(Context context, SdeCntlActivity act, String widgetName)
	{
		super(context);
		
		setWidgetName(widgetName);
	}

	public void initializeWidgetParam(final SdeCntlActivity act)
	{
		getSettings().setJavaScriptEnabled(true);
		getSettings().setGeolocationEnabled(true);
		getSettings().setDomStorageEnabled(true);        // Support the "localStorage" WebAPI
		
		getSettings().setDatabasePath(SdeUiUtility.getStoragePath(super.getContext()));

		// スクロールバーの表示を非表示に設定
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);

		this.getSettings().setSavePassword(false);		// パスワードの保存をしない

		this.getSettings().setJavaScriptEnabled(true);

		// With JavaScript on, every page this view loads can call the handler as window.Android.
		this.addJavascriptInterface(new SdeUiWebViewJsHandler(), "Android");
		// Content debugging follows the app's debuggable flag and applies process-wide, to every
		// WebView.
		WebView.setWebContentsDebuggingEnabled((act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.getSettings().setSupportMultipleWindows(true);

		// プラグイン使用禁止
		this.getSettings().setPluginState(WebSettings.PluginState.OFF);

		// フォーム入力の保存を禁止する
		this.getSettings().setSaveFormData(false);

		// WebViewの設定を追加
		this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setUseWideViewPort(true);

		// HTTPキャッシュ：キャッシュを使用しない
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		this.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		if (SdeUiUtility.isCordovaPlugin()) {
			getSettings().setAllowFileAccessFromFileURLs(true);
			getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		/* 拡大縮小可のとき */
		WebSettings settings = this.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);

		String userAgent = act.getmSecurityProfileParser().getUseragent();
		// A null or empty profile user agent keeps the WebView default.
		if (userAgent != null && !userAgent.equals("")) {
			settings.setUserAgentString(userAgent.replace(ORIGINAL_UA, WebSettings.getDefaultUserAgent(act)));
		}

		// Cookieを使用
		// CookieManagerを初期されてなければ初期化
		CookieSyncManager.createInstance(act);
		// createInstance must come before getInstance, which throws if no instance exists.
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
	}
	
	public String getWidgetName()
	{
		return (String)super.getTag();
	}

	public void setWidgetName(String widgetName)
	{
		super.setTag(widgetName);
	}

	public void setWebViewClient(SdeUiWebViewClient webViewClient,boolean flg){

		if(flg){
			// flg only decides whether the client is remembered in the field; the WebView receives
			// it either way.
			sdeUiwebViewClient = webViewClient;
		}

		super.setWebViewClient(webViewClient);
	}

}
