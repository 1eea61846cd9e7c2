package com.zenlabex.jp.sbrowser4android.pub.comm;

import com.zenlabex.jp.sbrowser4android.comm.SdeCommSettingDelegate;

/**
 * Communication settings of this app for SdeCommServer.
 */
public class SdeCommSettingPub implements SdeCommSettingDelegate {
}
