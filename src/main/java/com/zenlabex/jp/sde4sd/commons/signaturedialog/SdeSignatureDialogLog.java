package com.zenlabex.jp.sde4sd.commons.signaturedialog;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnErrorManager;

import java.util.HashMap;

/**
 * Log of the signature dialog. The trace lines are for development and switched off;
 * exceptions go to the error manager with their category and code.
 */
public class SdeSignatureDialogLog {
	// ログ出力・非出力判定用(開発用)
	private static final boolean outLog = false;

	public static void d(String tag, String msg) {
		if (!outLog) {
			return;
		}
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void ex(Throwable e, int category, int code) {
		HashMap<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put("exceptionMsg", String.valueOf(e));
		SdeCmnErrorManager.handleError(category, code, replaceMap);
	}
}
