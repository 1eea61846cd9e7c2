/*
 * Reads the user ID, contents ID and log detail from the incoming parameters and hands them to the
 * shared log output with the category "CO". It returns that call's result unchanged.
 */
package com.zenlabex.jp.sde4sd.commons.logoperation;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogOperation;

/**
 * カスタムアプリイベントログ出力を行うIFクラスです。
 * カスタムAPI：logoperationが実行された際に呼び出されます。
 */
public class SdeLogOperation extends SdeCmnIFBase{

	public boolean logoperation(SdeCmnIFParam param) {
		String userId = param.getStringParam("userid");
		String contentsId   = param.getStringParam("contentsid");
		String message      = param.getStringParam("logdetail");
		
		// The arguments go out in a different order from the reads: message first, then category,
		// contents ID and user ID.
		return SdeCmnLogOperation.outputOperation(this.sdeGetContext(), message, "CO", contentsId, userId);
	}
}
