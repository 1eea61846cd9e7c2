package com.zenlabex.jp.sbrowser4android.sys;

import android.content.Context;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.util.HashMap;

/**
 * Device resource information for the page (bridge host system.resource). The readings are
 * collected by SdeSysResourceInfoPub.
 */
public class SdeSysResourceInfo {
	private final String TAG = this.getClass().getSimpleName();
	private static final String DO_GET_DEVICE_INFO = "getdeviceinfo";

	protected Context mContext;
	private SdeUiWidgetWebView mParent;
	private String mCallback;

	/**
	 * @param parent calling tab
	 * @param doname bridge path, getdeviceinfo
	 * @param params callback: function that receives the result
	 * @return false for an unknown path or a missing callback
	 */
	public boolean getInfo(SdeUiWidgetWebView parent, String doname, HashMap<String, String> params) {
		SdeCmnLogTrace.d(TAG, "getInfo#IN " + doname);
		mCallback = params.get(SdeUiVarSpec.KEY_CALLBACK);
		if (!DO_GET_DEVICE_INFO.equalsIgnoreCase(doname) || mCallback == null || mCallback.length() == 0) {
			SdeCmnLogTrace.w(TAG, "getInfo#OUT Invalid parameter");
			return false;
		}
		mParent = parent;
		mContext = parent.mActivity;
		getDeviceInfo();
		return true;
	}

	/**
	 * Collects the readings and passes them to setInfoToJavascript.
	 */
	public void getDeviceInfo() {
	}

	/**
	 * Sends the result to the page: callback(result).
	 */
	protected void setInfoToJavascript(String result) {
		mParent.doJavaScript(mCallback, false, result);
	}
}
