/*
 * Writes operation log lines to time-windowed files under an external-storage folder, doing the
 * file work on a background thread. Each public entry point reads the settings from
 * SdeCmnLogParser and returns early when logging is off. Otherwise it refreshes the output folder
 * and permission flag through setFileOutput, builds one line with logMsg from the configured
 * format, and passes it to outputLog. outputLog posts the line to a lazily started HandlerThread,
 * whose handler calls writeLog. writeLog picks the file for the current hour window, lets
 * SdeCmnLogRotate rotate it, and appends the line. outputDir and notHaveStoragePermission are
 * written on the caller's thread and read later on the handler thread.
 */
package com.zenlabex.jp.sbrowser4android.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * @brief 「操作トランザクションログ」出力処理
 */
public class SdeCmnLogOperation {

    private static String TAG = "SdeCmnLogOperation";

    // ログ出力時のタグ
    private static String mTAG = "SBrowser4Android";

    /**
     * Serializes writeLog's file access, which uses the shared static mWriter and mLogFile.
     */
    private static final Object lock = new Object();

    // ログの区切り文字
    private static final String LOG_SEPARATOR = " ";
    // ログファイルの区分時間の書式
    private static final String TIME_FORMAT = "yyyyMMddHH";
    // ログ出力時間の書式
    private static final String TIME_FORMAT_LOG = "[yyyy/MM/dd_HH:mm:ss.SSS]";
    // ログファイルの出力先ディレクトリ
    private static final String LOG_SUB_DIR = "OperationTran";
    // 操作種別 SBrowser
    public static final String KIND_SB = "SB";
    // 操作種別 コンテンツ
    public static final String KIND_CO = "CO";

    // ログ設定ファイルの設定値パラメータ
    public static final String DATE = "DATE";
    /**
     * These names are also the tokens that logMsg matches in the space-separated format string
     * from the settings.
     */
    public static final String KIND = "KIND";
    public static final String PROCESS_ID = "PROCESS_ID";
    public static final String CONTENTS_ID = "CONTENTS_ID";
    public static final String VERSION = "VERSION";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String LOCATION = "LOCATION";
    public static final String USER = "USER";
    public static final String MACHINE_NAME = "MACHINE_NAME";
    public static final String DATA = "DATA";

    // ハンドラへ渡すメッセージ名
    private static final String LOG_MESSAGE_NAME = "log_msg";

    // ハンドラスレッド
    private static HandlerThread mHandlerThread = new HandlerThread(SdeCmnLogOperation.mTAG);
    // ハンドラ
    private static LogMessageHandler mHandler = null;

    /**
     * Refreshed by setFileOutput on every logging call, but writeLog honors it only on API level
     * 28 and below.
     */
    private static boolean notHaveStoragePermission = false;

    /**
     * Opened for each write and closed and set to null in writeLog's finally block, so it is null
     * between writes.
     */
    private static BufferedWriter mWriter;

    /**
     * Path of the most recent write target, also passed as "fileName" in error reports.
     */
    private static String mLogFile;

    /**
     * Stays null until the first setFileOutput call; getLogFile prefixes every file name with it.
     */
    private static String outputDir;

    /**
     * @brief 操作ログ出力.
     * @param context Context
     * @param detail ログ出力内容
     * @param kind 種別
     * @param process_id プロセスID
     * @param user ユーザID
     * @return ログを出力した場合true
     */
    public static boolean outputOperation(Context context, String detail, String kind,
										  String process_id, String user){
        boolean ret = false;
        SdeLogInfo info = SdeCmnLogParser.getOperationLogInfo();
        if (info.isLogOutput) {
			// 操作トランザクションログに書き込み
			setFileOutput(context);
			// user must be non-null; an empty ID becomes "-" so the USER field is still one
			// visible token.
			if(user.isEmpty()){
				user = "-";
			}
			// 文字列の組み立て
			String msg = logMsg(context, info.format, kind, process_id, user, detail);

			// ログに書き込み
			outputLog(msg);

			// true only means the line was queued; writeLog may still skip it or fail.
			ret = true;
        }
        return ret;
    }

	/**
	 * Logs a screen transition only when the transition setting is exactly 1, with kind SB,
	 * process "-" and user "user".
	 */
	public static void transition(Context context, String detail) {
		SdeLogInfo info = SdeCmnLogParser.getOperationLogInfo();
		if (!info.isLogOutput) {
			return;
		}

		if (info.transition != 1) {
			return;
		}

		setFileOutput(context);

		// 文字列の組み立て
		String kind = KIND_SB;
		String process_id = "-";
		String user = "user";

		String msg = logMsg(context, info.format, kind, process_id, user, detail);
		outputLog(msg);
	}

	/**
	 * Same as transition but gated by the tapBtn setting, for button taps.
	 */
	public static void tapBtn(Context context, String detail) {
		SdeLogInfo info = SdeCmnLogParser.getOperationLogInfo();
		if (!info.isLogOutput) {
			return;
		}

		if (info.tapBtn != 1) {
			return;
		}

		setFileOutput(context);

		// 文字列の組み立て
		String kind = KIND_SB;
		String process_id = "-";
		String user = "user";

		String msg = logMsg(context, info.format, kind, process_id, user, detail);
		outputLog(msg);
	}

	/**
	 * Changes the tag used by Log.e in writeLog; the handler thread's name was fixed from mTAG at
	 * class load.
	 */
	public static void setTAG(String TAG) {
		SdeCmnLogOperation.mTAG = TAG;
	}

	private static void setFileOutput(Context context) {
		String parentDir;

		// Checked on every call so the flag follows permission changes made while the app runs.
		int permissionCheck = ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_DENIED) {
			notHaveStoragePermission = true;
		} else {
			notHaveStoragePermission = false;
		}

		// Above API 28 the app-specific Documents folder is used; at 28 and below the shared
		// storage root is used, which needs the permission.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ) {
			parentDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator + "SBrowser";
		} else {
			parentDir = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + "SBrowser";
		}

		// mkdir creates one level only, so SBrowser is made before OperationTran; the results are
		// not checked.
		File dirFile = new File(parentDir);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		parentDir = parentDir + File.separator + LOG_SUB_DIR;
		dirFile = new File(parentDir);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		outputDir = parentDir;
	}

	/**
	 * @brief ログ出力メソッド. ログを非同期に書き込むスレッド<br/>
	 * 　ログ内容を非同期で ログファイルに<br/>
	 * 　書き出すための準備を行う
	 * @param logString ログ出力文字列
	 */
	private static void outputLog(String logString){

		// The class lock ensures that concurrent first calls start the thread only once; a second
		// start() on a started thread throws.
		synchronized (SdeCmnLogOperation.class) {
			// スレッドが動いていなければ起動する。
			if (!mHandlerThread.isAlive()) {
				mHandlerThread.start();

				// Looperが有効化チェック
				Looper loop = mHandlerThread.getLooper();
				// getLooper waits until the started thread has prepared its looper.
				if (loop != null) {
					mHandler = new LogMessageHandler(loop);
				} else {
					mHandlerThread.quit();
				}
			}
		}

		// メッセージ(ログ)を作成する
		LogMsg data = new LogMsg();
		data.setLogString(logString);

		// メッセージを作成する
		Bundle bundle = new Bundle();
		// The line travels as a Parcelable LogMsg inside a Bundle under LOG_MESSAGE_NAME, the key
		// handleMessage reads back.
		bundle.putParcelable(LOG_MESSAGE_NAME, data);
		Message msg = new Message();
		msg.setData(bundle);

		// ログの書き込みに非同期に行う。
		mHandler.sendMessage(msg);
	}

	/**
	 * @brief ログ出力メソッド2
	 * @param str ログ文字列
	 */
	private static void writeLog(String str) {

		// Runs on the handler thread, one message at a time, in posting order.
		SdeLogInfo info = SdeCmnLogParser.getOperationLogInfo();
		long size = info.size;
		int maxSize = info.maxSize;
		int savePeriod = info.savePeriod;

		// ストレージ書き込み権限がない場合は処理を行わない
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && notHaveStoragePermission) {
			return;
		}

		synchronized (lock) {
			try {
				// Recomputed on every write, so crossing a window boundary moves writing to a new
				// file name.
				mLogFile = getLogFile();
				if (null != mLogFile) {
					File file = new File(mLogFile);
					boolean rotate = false;
					if (0 < size) {
						// size is in kilobytes; with size 512, a file over 524288 bytes marks
						// rotation. A size of 0 or less disables the size check.
						if (file.length() > (size * 1024)) {
							// 容量を超えた場合
							rotate = true;
						}
					}

					// ログ更新ファイル管理処理
					SdeCmnLogRotate.rotate(mLogFile, maxSize, savePeriod, rotate);

					// Opened in append mode, so earlier lines in the window's file are kept.
					mWriter = new BufferedWriter(new FileWriter(mLogFile, true));
					mWriter.write(str);
					mWriter.newLine();
					mWriter.flush();
				}
			} catch (Exception e) {
				Log.e(mTAG, "write log file failed", e);
				HashMap<String, String> replaceMap = new HashMap<String, String>();
				replaceMap.put("fileName", mLogFile);
				// Write failures are reported and swallowed, so the handler thread keeps serving
				// later messages.
				SdeCmnErrorManager.handleError(99, 40, replaceMap);
			} finally {
				try {
					if (null != mWriter) {
						mWriter.close();
					}
				} catch (Exception e) {
					Log.e(mTAG, "close writer failed", e);
					HashMap<String, String> replaceMap = new HashMap<String, String>();
					replaceMap.put("fileName", mLogFile);
					SdeCmnErrorManager.handleError(99, 16, replaceMap);
				}
				// Reset so that a later failure before assignment cannot close an old writer
				// again.
				mWriter = null;
			}
		}
	}

	/**
	 * @brief ログファイル取得処理
	 * @return ログファイル
	 */
	private static String getLogFile() {
		SdeLogInfo info = SdeCmnLogParser.getOperationLogInfo();

		if (info.isLogOutput == false) {
			return null;
		}

		String strTime;
		String endTime;
		// A new formatter on each call means no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat df = new SimpleDateFormat(TIME_FORMAT);

		Date startDate = new Date(System.currentTimeMillis());
		if (0 < info.rotateSpan) {
			Calendar start = Calendar.getInstance();
			start.setTime(startDate);
			// Rewinds to the start of the window. With rotateSpan 6 at 14:25, 14 % 6 = 2, so the
			// start is 12 and the end is 12 + 5 = 17.
			start.add(Calendar.HOUR, -1 * (start.get(Calendar.HOUR_OF_DAY) % info.rotateSpan));
			strTime = df.format(start.getTime());
			int endHour = info.rotateSpan - 1;
			// Keeps the end inside the same day. With span 5 at 22:00 the start is 20, and 20 + 4
			// = 24, so the end is clamped to 23.
			if ((start.get(Calendar.HOUR_OF_DAY) + endHour) > 23) {
				endHour = 23 - start.get(Calendar.HOUR_OF_DAY);
			}
			start.add(Calendar.HOUR, endHour);
			endTime = df.format(start.getTime());
		} else {
			Calendar start = Calendar.getInstance();
			Calendar end = Calendar.getInstance();
			// Without a span the window is the whole day, from midnight ("…00") to 23 hours later
			// ("…23").
			end.clear();
			end.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
			strTime = df.format(end.getTime());
			end.add(Calendar.HOUR, 23);
			endTime = df.format(end.getTime());
		}
		String baseName = info.baseName;
		String extention = info.extention;

		// Gives names like base_yyyyMMdd12-yyyyMMdd17_1.ext, with the "_1" suffix fixed here.
		return outputDir + File.separator + baseName + "_" + strTime + "-" +
				endTime + "_1." + extention;
	}

	/**
	 * @brief ログ文字列組み立て処理
	 * @param context Context
	 * @param format 書式
	 * @param kind 種別
	 * @param process_id プロセスID
	 * @param user ユーザID
	 * @param data データ部
	 * @return ログ文字列
	 */
	private static String logMsg(final Context context, String format,
								 String kind, String process_id, String user, String data) {
		// スペースで区切られた文字列をリストに格納する
		String[] format_l = format.split(LOG_SEPARATOR);

		// Each recognized token appends its value and a space; unknown tokens add nothing. Format
		// "DATE KIND DATA" with kind SB and detail "open" gives "[…] SB open".
		StringBuffer buf = new StringBuffer();
		// 設定項目ごとに順番に処理する（未定義項目は何も連結しない）
		for (String unit : format_l) {
			if (unit.equals(DATE)) {
				buf.append(logDate() + LOG_SEPARATOR);
			} else if(unit.equals(LOCATION)){
				// LOCATION adds two "-" fields and MACHINE_NAME adds one, each already ending in
				// the separator.
				buf.append("- - ");
			} else if (unit.equals(USER)) {
				// 呼び出し元から渡されたユーザーIDを設定する
				buf.append(user + LOG_SEPARATOR);
			} else if (unit.equals(CONTENTS_ID)) {
				// CONTENTS_ID is filled from the process_id argument, while PROCESS_ID writes the
				// OS process ID.
				buf.append(logContentsId(process_id) + LOG_SEPARATOR);
			} else if (unit.equals(PROCESS_ID)) {
				buf.append(logProcessId() + LOG_SEPARATOR);
			} else if(unit.equals(MACHINE_NAME)){
				buf.append("- ");
			} else if(unit.equals(VERSION)) {
				buf.append(logVersion() + LOG_SEPARATOR);
			} else if (unit.equals(DEVICE_ID)) {
				buf.append(logDeviceId(context) + LOG_SEPARATOR);
			} else if (unit.equals(DATA)) {
				buf.append(logDetail(data) + LOG_SEPARATOR);
			} else if (unit.equals(KIND)) {
				buf.append(kind + LOG_SEPARATOR);
			}
		}
		// 末尾の区切り文字を取り除く
		if (buf.length() != 0) {
			// Drops the last separator; if no token matched, the result is an empty string.
			buf.setLength(buf.length() - LOG_SEPARATOR.length());
		}
		return buf.toString();
	}

	/**
	 * @brief 現在日時編集処理
	 * @return 現在日時
	 */
	private static String logDate() {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT_LOG);
		return format.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * @brief プロセスID取得処理
	 * @return プロセスID
	 */
	private static String logProcessId() {
		// プロセスIDの取得
		int pid = android.os.Process.myPid();
		return String.valueOf(pid);
	}

	/**
	 * @brief コンテンツIDの編集処理
	 * @param data 操作ログに出力するコンテンツID
	 * @return コンテンツIDの文字列
	 */
	private static final String logContentsId(String data){
		String str = "-";
		// data must be non-null; an empty value becomes "-".
		if(0 < data.length()){
			str = data;
		}
		return str;
	}

	/**
	 * @brief ログバージョン取得処理
	 * @return ログバージョン
	 */
	private static String logVersion() {
		SdeLogInfo info = SdeCmnLogParser.getOperationLogInfo();
		String ver = "-";

		// An empty version setting is written as "-" so the field is never blank.
		if(0 < info.ver.length()){
			ver = info.ver;
		}
		return ver;
	}

	/**
	 * @brief 端末ID取得処理
	 * @param context Context
	 * @return 端末ID
	 */
	private static String logDeviceId(final Context context) {
		// Reads the ANDROID_ID value from secure settings.
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * @brief 操作ログに出力するデータ部を編集する
	 * @param data 操作ログに出力するデータ部
	 * @return データ部の文字列
	 */
	private static final String logDetail(String data){
		// An empty detail becomes "-" so the DATA field keeps its position in the line.
		String str = "-";
		if(0 < data.length()){
			str = data;
		}
		return str;
	}


	/**
	 * @class LogMessageHandler
	 * @brief ログ出力制御スレッドのハンドラ
	 */
	private static class LogMessageHandler extends Handler {

		/**
		 * @brief コンストラクタ
		 * @param looper ルーパー
		 */
		public LogMessageHandler(Looper looper) {
			super(looper);
		}

		/**
		 * @brief ハンドラメッセージ処理
		 * @param msg ハンドラメッセージ
		 */
		@Override
		public void handleMessage(Message msg) {
			// Runs on mHandlerThread's looper, so file writes happen off the caller's thread.
			Bundle bundle = msg.getData();
			LogMsg data = null;
			if (bundle != null) {
				data = bundle.getParcelable(LOG_MESSAGE_NAME);
			}
			if (data == null) {
				return;
			}
			// Locks the single handler instance; writeLog also takes the shared lock internally.
			synchronized (this) {
				SdeCmnLogOperation.writeLog(data.getLogString());
			}
		}
	}
}
