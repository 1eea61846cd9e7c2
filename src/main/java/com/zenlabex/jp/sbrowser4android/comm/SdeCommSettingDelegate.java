package com.zenlabex.jp.sbrowser4android.comm;

/**
 * Communication settings that SdeCommServer keeps (setSettingDelegate).
 */
public interface SdeCommSettingDelegate {
}
