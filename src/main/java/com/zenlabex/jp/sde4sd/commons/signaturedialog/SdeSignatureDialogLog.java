package com.zenlabex.jp.sde4sd.commons.signaturedialog;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnErrorManager;
import com.zenlabex.jp.sde4sd.commons.push.SdePushLog;

import java.util.HashMap;

/**
 * Log of the signature dialog. The trace lines are SdePushLog's (for development, switched off);
 * exceptions go to the error manager with their category and code.
 */
public class SdeSignatureDialogLog extends SdePushLog {

	public static void ex(Throwable e, int category, int code) {
		HashMap<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put("exceptionMsg", String.valueOf(e));
		SdeCmnErrorManager.handleError(category, code, replaceMap);
	}
}
