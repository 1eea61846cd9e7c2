/*
 * Decides whether to show a blocking lock screen when told that activities are starting. With
 * accessibility in use it opens the lock screen at once. Otherwise it reads each given pid's /proc
 * cgroup file, looking for a cpu line without the background group marker. For such a pid it reads
 * the /proc stat file, and a fourteenth token other than "0" starts the lock screen. Calls are
 * serialized on the handler instance, and the lock screen is started through the context given to
 * the constructor.
 */
package com.zenlabex.jp.sbrowser4android.appblock;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeLockScreenActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Pattern;

/**
 * アクティビティが開始された際のイベントを処理するクラス。
 * 開始したアプリケーションが禁止アプリだった場合にブロック画面を起動する。
 */
public class SdeActivityStartingHandler implements SdeActivityStartingListener {
    private static final String TAG = "SdeActivityStartingHandler";
    /**
     * Filled in by String.format, so pid 1234 gives "/proc/1234/cgroup".
     */
    private static final String CGROUP_FORMAT = "/proc/%d/cgroup";
    private static final String CPU_VALUE = "cpu:";
    /**
     * A cpu line containing this text marks the process as background, and such a line never
     * counts toward blocking.
     */
    private static final String BACK_GROUND_VALUE =
            "bg_non_interactive";
    private static final String TIMER_LIST = "/proc/timer_list";
    private static final String WAKEUP_VALUE = "hrtimer_wakeup";
    private static final String CHARSET_NAME = "UTF-8";

    private Context mContext;
    private Handler handler;
    private static String debugStr;
    /**
     * コンストラクタ。
     * @param context 起動元コンテキスト
     */
    public SdeActivityStartingHandler(Context context) {

        mContext = context;
        handler = new Handler();
    }

    /**
     * Activityが開始された際のイベント処理。
     * Activityの状態をチェックして、必要に応じてブロック画面を起動する。
     * @param pids foregroundのpid一覧
     * @param useAccessibility アクセシビリティを使用中か否か
     */
    @Override
    public void onActivityStarting(List<Integer> pids, boolean useAccessibility) {
        // Locking on this keeps overlapping notifications from running the pid scan and the launch
        // at the same time.
        synchronized (this) {
            // With accessibility in use the pid list is not read, and every notification starts
            // the lock screen.
            if(useAccessibility){
                blockActivity();
            }
            else {
                // An empty pid list gives false, so nothing is launched.
                if(checkForegroundBadPid(pids)) {
                    SdeCmnLogTrace.d(TAG, "app blocked");
                    blockActivity();
                }
            }
        }
    }

    /**
     * アクティビティの禁止チェック。
     * 各pidのcgroupファイルを見て判定する。
     * @param pids foregroundのpid一覧
     * @return 禁止状態の場合にtrue
     */
    private boolean checkForegroundBadPid(List<Integer> pids) {
        // Becomes true for the first pid that has a qualifying cpu line and a stat token other
        // than "0". The loop over pids stops there.
        boolean rc = false;
        // 指定されたpidのcgroupファイルを
        // 1つずつ読み出し、判定
        for (int i=0; i< pids.size(); i++) {
            Integer pId = pids.get(i);
            // Each pid's file is opened on its own. If it cannot be read, for example because the
            // process has exited, the catch below logs it and the scan moves on to the next pid.
            File file = new File(String.format(CGROUP_FORMAT, pId));
            try (FileInputStream fiStream = new FileInputStream(file);
                 BufferedReader buff = new BufferedReader(
                         new InputStreamReader(fiStream , CHARSET_NAME))) {
                // 1行ごとで判定
                while (true) {
                    String str = buff.readLine();
                    // ファイルの終わり
                    if (str == null) {
                        break;
                    }
                    //cpu:の行かどうかチェック
                    int cpuIdx = str.indexOf(CPU_VALUE);
                    //bg_non_interactive情報が存在する
                    int interactiveIdx = str.indexOf(BACK_GROUND_VALUE);
                    // バックグラウンドではなく、起動中でもないプロセスがあれば
                    // 禁止状態と判定
                    if (cpuIdx > 0 && interactiveIdx == -1) {
                        if(notStartingProcess(pId)) {
                            // Moves on to the remaining cgroup lines of the same pid, so a later
                            // matching line reads the stat file again.
                            continue;
                        }
                        else {
                            rc = true;
                            // Leaves the line loop, and the rc check after the try then leaves the
                            // pid loop.
                            break;
                        }
                    }
                }
            }
            catch (IOException e) {
                SdeCmnLogTrace.e(TAG,
                        "checkForegroundBadPid# cgroup file, read failed",
                        e);
            }
            if(rc) {
                break;
            }
        }
        return rc;
    }

    /**
     * statファイルの14番目の項目が0かどうかを判定する。
     * 読み出しに失敗した場合はtrueを返す。
     */
    private boolean notStartingProcess(int pId) {
        boolean rc = false;
        File file = new File(String.format("/proc/%d/stat", pId));
        try(FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(fis, CHARSET_NAME))) {
            // All lines are joined into one string before splitting, so a line break never starts
            // a new token.
            StringBuffer sb = new StringBuffer();
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            br.close();
            // Runs of whitespace become single spaces before the split. For example "1234 (app) S
            // 1 ..." gives "1234", "(app)", "S", "1", and so on, and index 13 is the fourteenth
            // token.
            String[] ss = Pattern.compile("\\s+").matcher(sb.toString()).replaceAll(" ").split("\\s");
            // Only the exact string "0" gives true. Any other value, such as "57", makes the
            // caller block.
            rc = ss[13].equals("0");

        } catch (Exception e) {
            SdeCmnLogTrace.e(TAG, "notStartingProcess# Exception", e);
            // Any failure, including a file with fewer than fourteen tokens, reports the process
            // as not started, so the caller does not block on a read error.
            rc = true;
        }
        return rc;
    }

    private void debugLog(Integer pId, boolean rc) {
        ActivityManager aM = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        aM.getRunningServices(Integer.MAX_VALUE);
        SdeCmnLogTrace.e("pid", pId.toString());
        File cmd = new File(String.format("/proc/%d/cmdline", pId));
        try(FileInputStream fiStream = new FileInputStream(cmd);
            BufferedReader buff = new BufferedReader(
                    new InputStreamReader(fiStream , CHARSET_NAME))) {
            // 1行ずつ出力
            while (true) {
                String str = buff.readLine();
                // ファイルの終わり
                if (str == null) {
                    break;
                }

                SdeCmnLogTrace.e(TAG, "cmd" + str.trim());
            }
        } catch(Exception e) {

        }
        File file = new File(String.format("/proc/%d/stat", pId));
        try (FileInputStream fiStream = new FileInputStream(file);
             BufferedReader buff = new BufferedReader(
                     new InputStreamReader(fiStream , CHARSET_NAME))) {
            // 1行ずつ出力
            while (true) {
                String str = buff.readLine();
                // ファイルの終わり
                if (str == null) {
                    break;
                }

                SdeCmnLogTrace.e(TAG, "stat" + str);
            }
        } catch(Exception e) {

        }
        file = new File(String.format("/proc/%d/status", pId));
        try (FileInputStream fiStream = new FileInputStream(file);
             BufferedReader buff = new BufferedReader(
                     new InputStreamReader(fiStream , CHARSET_NAME))) {
            // 1行ずつ出力
            while (true) {
                String str = buff.readLine();
                // ファイルの終わり
                if (str == null) {
                    break;
                }

                SdeCmnLogTrace.e(TAG, "stat" + str);
            }
        } catch(Exception e) {

        }
        file = new File(String.format("/proc/%d/cgroup", pId));
        try (FileInputStream fiStream = new FileInputStream(file);
             BufferedReader buff = new BufferedReader(
                     new InputStreamReader(fiStream , CHARSET_NAME))) {
            // 1行ずつ出力
            while (true) {
                String str = buff.readLine();
                // ファイルの終わり
                if (str == null) {
                    break;
                }

                SdeCmnLogTrace.e(TAG, "cgroup" + str);
            }
        } catch(Exception e) {

        }
    }

    /**
     * ブロック画面の起動。
     */
    private void blockActivity() {
        Intent i = new Intent(mContext, SdeLockScreenActivity.class);
        // Android requires this flag when startActivity is called from a context that is not an
        // Activity, such as a service or the application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }
}
