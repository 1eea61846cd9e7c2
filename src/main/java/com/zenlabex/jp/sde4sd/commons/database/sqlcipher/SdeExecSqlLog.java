package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

public class SdeExecSqlLog {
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
}
