/*
 * Asks for confirmation each time the screen starts. If the user picks the negative button, every
 * screen is ended and the app's notifications are cleared. A single dialog is kept in the static
 * sAlertDialog: onStart cancels any dialog left from an earlier start before showing its own, and
 * onDestroy dismisses it only when this instance owns it, so destroying an older instance does not
 * close a newer instance's dialog.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * 強制ログアウト選択Activity<br/>
 *
 * 1)確認ダイアログを表示し、選択に応じてアプリを終了する。<br/>
 *
 */
public class SdeCntlForceLogoutChooserActivity extends Activity {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Shared by all instances of this activity, so at most one confirmation dialog is referenced
	 * at a time.
	 */
	private static AlertDialog sAlertDialog;

	/**
	 * onCreate<br/>
	 *
	 * @param bundle 初期描画情報
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		SdeCmnLogTrace.d(TAG, "onCreate#IN");
		super.onCreate(bundle);
		SdeCmnLogTrace.d(TAG, "onCreate#OUT");
	}

	/**
	 * onStart<br/>
	 *
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Cancels the dialog left by an earlier start or instance. The finally block clears the
		// reference even if cancel throws.
		if (sAlertDialog != null) {
			SdeCmnLogTrace.d(TAG, "onStart#IN mAlertDialog != null");
			try {
				sAlertDialog.cancel();
			} catch (Exception e) {
				SdeCmnLogTrace.e(TAG, "onStart# Exception", e);
			} finally {
				sAlertDialog = null;
			}
		} else {
			SdeCmnLogTrace.d(TAG, "onStart#IN mAlertDialog == null");
		}

		// Because this runs in onStart, each return to the screen shows a newly built dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(SdeCntlForceLogoutChooserActivity.this);
		builder.setTitle(this.getResources().getString(R.string.conf))
		.setMessage(this.getResources().getString(R.string.dialog_msg))
		.setCancelable(false)
		// 否定ボタン：全画面を終了し、通知を消去する
		.setNegativeButton(R.string.dialog_negative,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Broadcasts all_end so that every screen registered for it finishes. It then
				// cancels all notifications posted by this app before closing the dialog and this
				// activity.
				SdeCntlForceLogoutChooserActivity.this.forceFinish();
				((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
				dialog.cancel();
				finish();
			}
		})
		// 肯定ボタン：ダイアログを閉じる
		.setPositiveButton(R.string.dialog_positive,
		new DialogInterface.OnClickListener() {
			// Only closes the dialog and this activity; the app keeps running.
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});

		sAlertDialog = builder.create();
		// onDestroy checks this owner to decide whether this instance may dismiss the dialog.
		sAlertDialog.setOwnerActivity(this);
		sAlertDialog.show();
		SdeCmnLogTrace.d(TAG, "onStart#OUT");
	}

	/**
	 * onPause<br/>
	 *
	 */
	@Override
	protected void onPause() {
		SdeCmnLogTrace.d(TAG, "onPause#IN");
		super.onPause();
		SdeCmnLogTrace.d(TAG, "onPause#OUT");

	}

	/**
	 * onStop<br/>
	 *
	 */
	@Override
	protected void onStop() {
		SdeCmnLogTrace.d(TAG, "onStop#IN");
		super.onStop();
		SdeCmnLogTrace.d(TAG, "onStop#OUT");
	}

	/**
	 * onDestroy<br/>
	 *
	 */
	@Override
	protected void onDestroy() {
		SdeCmnLogTrace.d(TAG, "onDestroy#IN");
		// この画面のダイアログは画面と共に閉じる（新しい画面のダイアログは残す）
		if (sAlertDialog != null && sAlertDialog.getOwnerActivity() == this) {
			sAlertDialog.dismiss();
			sAlertDialog = null;
		}
		super.onDestroy();
		SdeCmnLogTrace.d(TAG, "onDestroy#OUT");
	}

	/**
	 * Activity終了処理<br/>
	 *
	 */
	private void forceFinish() {
		SdeCmnLogTrace.d(TAG, "forceFinish#IN");

		Intent endIntent = new Intent("com.zenlabex.jp.sbrowser4android.all_end");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){// Android 13 or later
			endIntent.setPackage(this.getApplicationContext().getPackageName());
		}
		// Sent through the application context. On Android 13 and later it is limited to this
		// package so that receivers registered as not exported get it.
		this.getApplicationContext().sendBroadcast(endIntent);

		SdeCmnLogTrace.d(TAG, "forceFinish#OUT");
	}
}
