/*
 * Sets the hosting activity's screen orientation from a script call and then answers through a
 * named script callback. The callback name is kept in a static field, so each call overwrites the
 * previous one.
 */
package com.zenlabex.jp.sde4sd.commons.orientation;

import com.google.gson.Gson;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.util.HashMap;

/**
 * 画面の表示方向を設定することが出来ます。
 * <p>
 * サポートしている機能
 * <ul>
 * <li>both   # 縦、横可
 * <li>portrait  # 縦のみ
 * </ul>
 */

public class SdeOrientation extends SdeCmnIFBase {

	    public static final String RESULT_MSG_SUCCESS = "";
	    public static final String RESULT_SUCCESS = "status.OK";
	    public static final String KEY_RESULT_STATUS = "status";
	    public static final String KEY_RESULT_ERRMESSAGE = "errormsg";
	    private static String mCallBack;

	public boolean setOrientation(SdeCmnIFParam param) {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

		mCallBack = param.getStringParam("callback");
		
		String setOrientation = param.getStringParam("orientation");
		// Only "both" and "portrait" are passed on. Any other value, including a missing one,
		// leaves the orientation unchanged, yet the callback below still receives status.OK.
		if( "both".equals(setOrientation) ) {
			getWebview().getmActivity().setOrientation("both");
		} else if( "portrait".equals(setOrientation)) {
			getWebview().getmActivity().setOrientation("portrait");
		}
		
		if (mCallBack != null) {
			Gson gson = new Gson();

			// Produces a call like cb({...},''): the first argument is the JSON object with keys
			// status and errormsg, and the second is an empty string.
			sdeCallBackJavaScript(mCallBack + "(" + gson.toJson(getStatusHashMap(RESULT_SUCCESS, RESULT_MSG_SUCCESS)) + ","
					+ "'')");
		}
		
		
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
		// Returns true whenever the method completes, whatever orientation value was given.
		return true;
	}

	@Override
	public boolean cancel(SdeCmnIFParam param) {

		// There is nothing to stop here, so cancel reports false.
		return false;
	}

	private HashMap<String, String> getStatusHashMap(String status, String errormsg) {

    	HashMap<String, String> statusMap = new HashMap<String, String>();
    	statusMap.put( KEY_RESULT_STATUS, status );
    	statusMap.put( KEY_RESULT_ERRMESSAGE, errormsg );
    	
    	return statusMap;
    }

}
