package com.zenlabex.jp.sbrowser4android.common;

import android.content.Context;
import android.view.View;

import com.zenlabex.jp.sbrowser4android.data.SdeDataManager;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiViewManager;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <pre>
 * Base class of SDE Interface functions
 * </pre>
 */
// スーパークラス（基本機能を用意し、実装者に委譲（implementation inheritance）の実装）
public class SdeCmnIFBase {
	/** private field */
	/** TAG */
	private final String TAG = this.getClass().getSimpleName();
	/** webView */
	private SdeUiWidgetWebView webView;

	/**
	 * <pre>
	 * Execute Function.
	 * </pre>
	 * @param functionName Function Name
	 * @param parameter Parameter
	 * @return Function Result
	 */
	public boolean sdeExecute(String functionName, SdeCmnIFParam parameter) {
		SdeCmnLogTrace.d(TAG, "sdeExecute#IN" + functionName);
		boolean result = false;

		try {
			final Class<?>[] method_args = new Class<?>[1];
			method_args[0] = SdeCmnIFParam.class;
			// An unknown name, or a method that is not public, makes getMethod throw instead of
			// returning null, so that case goes to the catch below. Inherited public methods are
			// also found. The parameter list must be exactly one SdeCmnIFParam.
			Method function = this.getClass().getMethod(functionName, method_args);
			if (function != null) {
				// The invoked method's own return value is ignored, so result is true whenever
				// invoke returns normally. An exception thrown inside the method arrives wrapped
				// in InvocationTargetException and is handled by the catch.
				function.invoke(this, new Object[]{parameter});
				result = true;
			} else {
				// 指定されたFunction実装を持っていない場合、false
				SdeCmnLogTrace.w(TAG, "sdeExecute# No method:" + functionName);
			}
		} catch (Exception e) {
			SdeCmnLogTrace.w(TAG, "sdeExecute# Call function failed", e);
			HashMap<String, String> replaceValueMap = new HashMap<String, String>();
			replaceValueMap.put("methodName", functionName);
			// Lookup failures and failures inside the call report the same error codes. Only the
			// methodName entry tells them apart.
			SdeCmnErrorManager.handleError(25, 19, replaceValueMap);
		}

		SdeCmnLogTrace.d(TAG, "sdeExecute#OUT " + String.valueOf(result).toUpperCase());
		return result;
	}

	/**
	 * Cancel a running function. Functions that can be cancelled override this.
	 * @param parameter Parameter
	 * @return true if cancelled
	 */
	public boolean cancel(SdeCmnIFParam parameter) {
		return false;
	}

	/**
	 * The WebView control of setting.
	 * @param webView WebView
	 */
	public void setWebview(SdeUiWidgetWebView webView) {
		SdeCmnLogTrace.d(TAG, "setWebview#IN");
		this.webView = webView;
		SdeCmnLogTrace.d(TAG, "setWebview#OUT");
	}

	/**
	 * Get the WebView control.
	 * @return WebView widget
	 */
	public SdeUiWidgetWebView getWebview() {
		return this.webView;
	}

	/**
	 * <pre>
	 * 本クラスより呼び出したActivityからのContextを返す。
	 * </pre>
	 * @return Context
	 */
	protected Context sdeGetContext() {
		SdeCmnLogTrace.d(TAG, "sdeGetContext#IN");

		SdeCmnLogTrace.d(TAG, "sdeGetContext#OUT");
		// This requires setWebview to have been called first. With no web view set, this throws
		// NullPointerException.
		return webView.mActivity;
	}

	/**
	 * <pre>
	 * Executes JavaScript in the WebView.
	 * </pre>
	 * @param url JavaScript URL
	 * @return boolean(true:OK false:NG)
	 */
	protected boolean sdeCallBackJavaScript(String url) {
		boolean result = true;

		SdeCmnLogTrace.d(TAG, "sdeCallBackJavaScript#IN");
		try {
			// A null or empty url does nothing and still returns true.
			if (null != url) {
				if (!url.isEmpty()) {
					// The null callback discards the script's result. WebView calls are expected
					// on the UI thread, so a call from another thread can land in the catch.
					webView.evaluateJavascript(url, null);
				}
			}
		} catch (Exception e) {
			SdeCmnLogTrace.w(TAG, "sdeCallBackJavaScript#FAIL", e);
			result = false;
			HashMap<String, String> replaceValueMap = new HashMap<String, String>();
			replaceValueMap.put("url", url);
			SdeCmnErrorManager.handleError(25, 19, replaceValueMap);
		}
		SdeCmnLogTrace.d(TAG, "sdeCallBackJavaScript#OUT");
		return result;
	}

	/**
	 * <pre>
	 * Executes JavaScript in the named widget.
	 * </pre>
	 * @param widgetName widget name
	 * @param url JavaScript URL
	 * @return boolean(true:OK false:NG)
	 */
	protected boolean sdeCallBackJavaScript(String widgetName, String url) {
		boolean result = true;
		SdeUiWidgetWebView browser = null;

		SdeCmnLogTrace.d(TAG, "sdeCallBackJavaScript#IN widgetName:" + widgetName);
		try {
			if (null != url) {
				if (!url.isEmpty()) {
					// A widget name that is not registered is skipped silently, and the method
					// still returns true.
					if (null != webView.mActivity) {
						browser = webView.mActivity.mWidgetManager.getWidget(widgetName);
						if (null != browser) {
							// The prefix makes loadUrl run the text as script instead of
							// navigating to it. The one-argument overload passes the text
							// unprefixed to evaluateJavascript.
							url = "javascript:" + url;
							browser.loadUrl(url);
						}
					}
				}
			}
		} catch (Exception e) {
			HashMap<String, String> replaceValueMap = new HashMap<String, String>();
			replaceValueMap.put("url", url);
			SdeCmnErrorManager.handleError(25, 19, replaceValueMap);
			SdeCmnLogTrace.w(TAG, "sdeCallBackJavaScript#FAIL", e);
			result = false;
		}
		SdeCmnLogTrace.d(TAG, "sdeCallBackJavaScript#OUT widgetName:" + widgetName);
		return result;
	}

	/**
	 * <pre>
	 * Add view to the layout in which WebView stored.
	 * </pre>
	 * @param view view to add
	 */
	protected void sdeAddView(View view) {
		// This and the parts helpers below all dereference webView, so setWebview must run before
		// any of them.
		webView.mWidgetLayout.addView(view);
	}

	/**
	 * <pre>
	 * Delete view from the layout in which WebView stored.
	 * </pre>
	 * @param view view to remove
	 */
	protected void sdeRemoveView(View view) {
		webView.mWidgetLayout.removeView(view);
	}

	/**
	 * <pre>
	 * Parts Registration method.
	 * </pre>
	 * @param name parts Name
	 * @param scope parts Class
	 */
	protected void sdeSetParts(String name, SdeUiViewManager scope) {
		webView.mActivity.mWidgetManager.setPartsOrDevice(name, scope);
	}

	/**
	 * <pre>
	 * Parts get method.
	 * </pre>
	 * @param name parts name
	 * @return SdeUiViewManager object
	 */
	protected SdeUiViewManager sdeGetParts(String name) {
		return webView.mActivity.mWidgetManager.getPartsOrDevice(name);
	}

	/**
	 * <pre>
	 * Parts delete method.
	 * </pre>
	 * @param name parts name
	 */
	protected void sdeRemoveParts(String name) {
		webView.mActivity.mWidgetManager.deletePartsOrDevice(name);
	}

	/**
	 * <pre>
	 * About data synchronization processing method.
	 * </pre>
	 * @param transferID Transfer ID.
	 * @param data character string of data.
	 * @return boolean(true:OK false:NG)
	 */
	protected boolean sdeDownloadData(String transferID, String data) {
		return SdeDataManager.setData(transferID, data);
	}

	/**
	 * <pre>
	 * Get a synchronization processing method.
	 * </pre>
	 * @param transferID Transfer ID.
	 * @return getData
	 */
	protected ArrayList<byte[]> sdeGetData(String transferID) {
		return SdeDataManager.getDataSetWait(transferID);
	}

	/**
	 * <pre>
	 * Delete data of transferID.
	 * </pre>
	 * @param transferID Transfer ID.
	 * @return boolean(true:OK false:NG)
	 */
	protected boolean sdeDeleteData(String transferID) {
		return SdeDataManager.deleteData(transferID);
	}
}
