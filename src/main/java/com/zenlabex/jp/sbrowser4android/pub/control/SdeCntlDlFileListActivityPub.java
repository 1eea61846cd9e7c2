package com.zenlabex.jp.sbrowser4android.pub.control;

import com.zenlabex.jp.sbrowser4android.control.SdeCntlDlFileListActivity;

/**
 * ダウンロードファイル一覧画面(Public版)<br/>
 * SdeCntlTopActivity starts this class; the file list itself is SdeCntlDlFileListActivity.
 */
public class SdeCntlDlFileListActivityPub extends SdeCntlDlFileListActivity {
}
