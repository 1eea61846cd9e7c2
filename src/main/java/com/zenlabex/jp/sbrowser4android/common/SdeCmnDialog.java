package com.zenlabex.jp.sbrowser4android.common;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * @brief 共通ダイアログ
 */
public class SdeCmnDialog {

    /**
     * @brief OKボタンだけのアラートダイアログを表示する
     * @param activity 表示するActivity
     * @param titleId タイトルの文字列ID
     * @param messageId メッセージの文字列ID
     */
    public static void showAlertDialog(Activity activity, int titleId, int messageId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
