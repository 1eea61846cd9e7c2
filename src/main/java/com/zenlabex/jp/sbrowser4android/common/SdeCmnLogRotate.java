/*
 * Prunes and shifts log file generations in the directory of the file about to be written, using
 * SdeCmnLogFileInfo to parse the names. Files older than the save period are deleted first. On
 * rotate, files with the same span and extension move up one number, which frees number 1.
 */
package com.zenlabex.jp.sbrowser4android.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief ログファイルの世代管理.
 * ファイル名は &lt;prefix&gt;_&lt;開始10桁&gt;-&lt;終了10桁&gt;_&lt;番号&gt;.&lt;拡張子&gt; (SdeCmnLogFileInfo).
 */
public class SdeCmnLogRotate {

    /**
     * @brief 保存期間を過ぎたログを削除し、rotate時は同じ区分時間のファイルの番号を1つずつずらす
     * (保存世代数を超えるものは削除). 番号1のファイル名が空く.
     * @param logFile これから書き込むログファイル (番号1)
     * @param maxSize 保存する世代数
     * @param savePeriod 保存期間(日)、0以下は削除しない
     * @param rotate 番号をずらす場合true
     */
    public static void rotate(String logFile, int maxSize, int savePeriod, boolean rotate) {
        File dir = new File(logFile).getParentFile();
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        SdeCmnLogFileInfo current = new SdeCmnLogFileInfo(logFile);
        String pattern = current.getTimeSpanPattern();
        long now = System.currentTimeMillis();
        List<SdeCmnLogFileInfo> generations = new ArrayList<>();
        for (File f : files) {
            SdeCmnLogFileInfo info;
            // Names that the info constructor rejects are skipped, not deleted.
            try {
                info = new SdeCmnLogFileInfo(f.getPath());
            } catch (RuntimeException e) {
                continue; // ログファイル名の形式ではない
            }
            // ログ以外は削除しない
            if (info.getPrefix() == null || !f.isFile()) {
                continue;
            }
            if (savePeriod > 0 && info.isPast(now, savePeriod)) {
                SdeCmnLogTrace.d("SdeCmnLogRotate", "rotate#delete past " + f.getName());
                info.delete();
                continue;
            }
            // Only files that share the current file's time-span pattern and extension count as
            // its generations.
            if (rotate && pattern.equals(info.getTimeSpanPattern())
                    && current.getExtention().equals(info.getExtention())) {
                generations.add(info);
            }
        }
        if (!rotate) {
            return;
        }
        // 番号の大きい順にずらす
        generations.sort((a, b) -> Integer.compare(b.getFileNumber(), a.getFileNumber()));
        // Shifting from the highest number down keeps each rename off a file not yet moved. For
        // example, with maxSize 3 and files 1 to 3, file 3 is deleted, 2 becomes 3 and 1 becomes
        // 2.
        for (SdeCmnLogFileInfo info : generations) {
            int next = info.getFileNumber() + 1;
            if (next > maxSize) {
                info.delete();
                continue;
            }
            File from = new File(info.getPath(), info.getFileName());
            // The number is set before the target name is built, so getLogFileName gives the name
            // with the next number.
            info.setFileNumber(next);
            if (!from.renameTo(new File(info.getLogFileName()))) {
                SdeCmnLogTrace.w("SdeCmnLogRotate", "rotate#rename failed " + from.getName());
            }
        }
    }
}
