package com.zenlabex.jp.sbrowser4android.pub.control;

import com.zenlabex.jp.sbrowser4android.control.SdeCntlTabActivity;

/**
 * タブ一覧画面(Public版)<br/>
 * SdeCntlTopActivity starts this class; the tab list itself is SdeCntlTabActivity.
 */
public class SdeCntlTabActivityPub extends SdeCntlTabActivity {
}
