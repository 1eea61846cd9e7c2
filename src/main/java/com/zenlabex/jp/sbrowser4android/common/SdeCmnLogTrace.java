/*
 * Writes trace lines to logcat and, when the log settings turn file output on, also appends them
 * to a daily file. Setup has an order: setTraceLogInfo stores the settings, then setFileOutput
 * picks the folder, and only after both do writes reach the file. Every public logging method
 * funnels into out, which always prints to logcat and hands off to writeFile only when a folder is
 * set and output is on. writeFile serializes appends under one lock and asks the rotate helper to
 * act before each append.
 */
package com.zenlabex.jp.sbrowser4android.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @brief トレースログ. logcat へ setTAG のタグで出力し、ログ設定がファイル出力を指定している場合
 * (SdeCmnLogParser が setTraceLogInfo で設定を渡す) はファイルにも書く.
 */
public final class SdeCmnLogTrace {

    // ログ出力時のタグ
    private static volatile String mTAG = "SBrowser4Android";
    // トレースログのファイル出力先
    private static final String LOG_SUB_DIR = "Trace";
    /**
     * Day stamp used twice in the file name, so a file holds one calendar day.
     */
    private static final String TIME_FORMAT = "yyyyMMdd";
    private static final String TIME_FORMAT_LOG = "[yyyy/MM/dd_HH:mm:ss.SSS]";

    /**
     * Guards the writing flag and the append, so lines from different threads do not interleave in
     * the file.
     */
    private static final Object lock = new Object();
    // ファイル出力の設定 (null: logcatのみ)
    private static volatile SdeLogInfo traceLogInfo;
    /**
     * Stays null until setFileOutput runs with output on; while null, out never writes to a file.
     */
    private static volatile String outputDir;
    /**
     * Read only on P and below, where the shared-storage folder is used.
     */
    private static volatile boolean notHaveStoragePermission = false;
    // 書き込み中 (ローテート処理自身のログは書かない)
    private static boolean writing = false;

    private SdeCmnLogTrace() {
    }

    public static void setTAG(String appTag) {
        if (appTag != null) {
            mTAG = appTag;
        }
    }

    /**
     * @brief ログ設定のトレースログ設定. isLogOutput が true ならファイルへも出力する.
     * SdeCmnLogParser がログ設定の読込時に呼ぶ.
     */
    static void setTraceLogInfo(SdeLogInfo info) {
        // The field is volatile, so a later out on any thread sees the new settings.
        traceLogInfo = info;
    }

    /**
     * @return ログ設定がトレースログのファイル出力を指定している場合true
     */
    public static boolean isOutPut() {
        SdeLogInfo info = traceLogInfo;
        return info != null && info.isLogOutput;
    }

    /**
     * @brief ファイル出力先を設定する (ファイル出力指定時のみ)
     */
    public static void setFileOutput(Context context) {
        if (!isOutPut() || context == null) {
            return;
        }
        File dir;
        // Above P the folder is app-specific external storage; up to P it is the shared external
        // storage root.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SBrowser");
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), "SBrowser");
        }
        dir = new File(dir, LOG_SUB_DIR);
        if (!dir.exists()) {
            // The mkdirs result is not checked; a failed create surfaces later as a write error
            // caught in writeFile.
            dir.mkdirs();
        }
        outputDir = dir.getPath();
    }

    public static void setNotHaveStoragePermission(boolean notHave) {
        notHaveStoragePermission = notHave;
    }

    public static void d(String tag, String msg) {
        out(Log.DEBUG, tag, msg, null);
    }

    public static void d(StackTraceElement[] st) {
        out(Log.DEBUG, where(st), null, null);
    }

    public static void d(StackTraceElement[] st, String msg) {
        out(Log.DEBUG, where(st), msg, null);
    }

    public static void dIn(StackTraceElement[] st) {
        out(Log.DEBUG, where(st), "IN", null);
    }

    public static void dIn(StackTraceElement[] st, String msg) {
        out(Log.DEBUG, where(st), "IN " + msg, null);
    }

    public static void dOut(StackTraceElement[] st) {
        out(Log.DEBUG, where(st), "OUT", null);
    }

    public static void dOut(StackTraceElement[] st, String msg) {
        out(Log.DEBUG, where(st), "OUT " + msg, null);
    }

    public static void i(String tag, String msg) {
        out(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        out(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        out(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        out(Log.ERROR, tag, msg, tr);
    }

    public static void e(StackTraceElement[] st, String msg) {
        out(Log.ERROR, where(st), msg, null);
    }

    /** 呼び出し元 (st[0]) の「クラス#メソッド(行)」 */
    private static String where(StackTraceElement[] st) {
        if (st == null || st.length == 0) {
            return "-";
        }
        String cls = st[0].getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "#" + st[0].getMethodName()
                + "(" + st[0].getLineNumber() + ")";
    }

    private static void out(int priority, String tag, String msg, Throwable tr) {
        String text = tag + " " + msg;
        if (tr != null) {
            text = text + "\n" + Log.getStackTraceString(tr);
        }
        Log.println(priority, mTAG, text);
        // Both checks are needed: outputDir proves setFileOutput ran, and isOutPut rereads the
        // current settings.
        if (outputDir != null && isOutPut()) {
            writeFile(priority, text);
        }
    }

    /**
     * Indexed by the android.util.Log priority, so DEBUG (3) maps to 'D' and ERROR (6) maps to
     * 'E'.
     */
    private static final String LEVELS = "--VDIWEA";

    private static void writeFile(int priority, String text) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && notHaveStoragePermission) {
            return;
        }
        SdeLogInfo info = traceLogInfo;
        String day = new SimpleDateFormat(TIME_FORMAT).format(new Date());
        // With baseName "log" and extension "log", the name is log_<day>00-<day>23_1.log.
        String logFile = outputDir + File.separator + info.baseName + "_" + day + "00-" + day + "23_1."
                + info.extention;
        synchronized (lock) {
            // Java monitors are reentrant, so a log call made on this same thread during rotation
            // gets past the lock and is dropped here instead of recursing.
            if (writing) {
                return;
            }
            writing = true;
            try {
                File file = new File(logFile);
                // size is in KB; size 100 rotates once the file passes 102400 bytes, and size 0 or
                // less never rotates by size.
                boolean rotate = 0 < info.size && file.length() > info.size * 1024;
                SdeCmnLogRotate.rotate(logFile, info.maxSize, info.savePeriod, rotate);
                try (Writer writer = new FileWriter(file, true)) {
                    writer.write(new SimpleDateFormat(TIME_FORMAT_LOG).format(new Date()) + " "
                            + LEVELS.charAt(priority) + " " + text + "\n");
                }
            } catch (IOException | RuntimeException e) {
                // Not through SdeCmnErrorManager: it logs here again.
                Log.e(mTAG, "SdeCmnLogTrace write failed " + logFile, e);
            } finally {
                // Cleared in finally, so one failed write does not block all later file output.
                writing = false;
            }
        }
    }
}
