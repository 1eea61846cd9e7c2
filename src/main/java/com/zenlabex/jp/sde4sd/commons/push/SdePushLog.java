/*
 * Wraps android.util.Log for this package. Because outLog is the constant false, every method
 * returns before logging, so these calls produce no output.
 */
package com.zenlabex.jp.sde4sd.commons.push;

public class SdePushLog{
	// ログ出力・非出力判定用(開発用)
	private static final boolean outLog = false;

	public static void d(String tag, String msg){
		if (!outLog){
			return;
		}
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg){
		if (!outLog){
			return;
		}
		android.util.Log.e(tag, msg);
	}

	public static void i(String tag, String msg){
		if (!outLog){
			return;
		}
		android.util.Log.i(tag, msg);
	}

	public static void v(String tag, String msg){
		if (!outLog){
			return;
		}
		android.util.Log.v(tag, msg);
	}

	public static void w(String tag, String msg){
		if (!outLog){
			return;
		}
		android.util.Log.w(tag, msg);
	}
}
