package com.zenlabex.jp.sbrowser4android.common;

import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * Calls the extension interfaces (SdeCmnIFBase subclasses) registered in
 * SdeCmnSettingManagerPub.getExIfInfo(): host = class name, path = method name.
 * </pre>
 */
public class SdeCmnIFCntIFExt {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Execute the registered function.
	 * The URL host and path arrive lower-cased, so they are matched ignoring case and the method
	 * is called as the registry spells it.
	 *
	 * @param host class name
	 * @param path method name
	 * @param parent calling widget
	 * @param params parameters
	 * @return false when the class or method is not registered, else the result of sdeExecute
	 */
	public boolean ExecuteIf(String host, String path, SdeUiWidgetWebView parent, HashMap<String, String> params) {
		SdeCmnLogTrace.d(TAG, "ExecuteIf#IN " + host + "." + path);
		if (host == null || path == null) {
			return false;
		}
		String className = null;
		String methodName = null;
		for (Map.Entry<String, String[]> entry : SdeCmnSettingManagerPub.getExIfInfo().entrySet()) {
			if (entry.getKey().equalsIgnoreCase(host)) {
				className = entry.getKey();
				for (String name : entry.getValue()) {
					if (name.equalsIgnoreCase(path)) {
						methodName = name;
						break;
					}
				}
				break;
			}
		}
		if (className == null || methodName == null) {
			SdeCmnLogTrace.w(TAG, "ExecuteIf#OUT not registered: " + host + "." + path);
			return false;
		}

		SdeCmnIFBase ifBase;
		try {
			ifBase = (SdeCmnIFBase) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			SdeCmnLogTrace.w(TAG, "ExecuteIf# create failed: " + className, e);
			return false;
		}
		ifBase.setWebview(parent);

		SdeCmnIFParam ifParam = new SdeCmnIFParam();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				ifParam.addParam(entry.getKey(), entry.getValue());
			}
		}
		boolean result = ifBase.sdeExecute(methodName, ifParam);
		SdeCmnLogTrace.d(TAG, "ExecuteIf#OUT " + result);
		return result;
	}
}
