package com.zenlabex.jp.sbrowser4android.common;

/**
 * @brief ログ設定値 (ログ設定ファイルの内容). Filled by SdeCmnLogParser.
 */
public class SdeLogInfo {
    /** ログ出力有無 */
    public boolean isLogOutput = false;
    /** 出力書式 (スペース区切りの項目名) */
    public String format = "";
    /** 画面遷移ログ (1:出力) */
    public int transition = 0;
    /** ボタンタップログ (1:出力) */
    public int tapBtn = 0;
    /** ローテートするファイルサイズ(KB)、0以下はサイズでローテートしない */
    public long size = 0;
    /** 保存する世代数 */
    public int maxSize = 1;
    /** 保存期間(日)、0以下は期間で削除しない */
    public int savePeriod = 0;
    /** ファイルの区分時間(時間)、0以下は1日 */
    public int rotateSpan = 0;
    /** ファイル名 */
    public String baseName = "log";
    /** 拡張子 */
    public String extention = "log";
    /** ログバージョン */
    public String ver = "";
}
