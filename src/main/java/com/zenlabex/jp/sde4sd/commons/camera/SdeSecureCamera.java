/*
 * Bridges a JavaScript capture request to CameraAppProxyActivity and returns the outcome to the
 * named JavaScript callback. capture saves the callback name, registers a receiver for three
 * result actions and starts the activity with facing and viewfinder extras. It returns false and
 * does nothing when no callback is given. When a broadcast arrives, notifyResult takes the image
 * data from SdeDataApplication and clears it, calls the callback with a status object plus any
 * image, shows a dialog on error, and unregisters the receiver. The callback name and receiver are
 * static, so a new capture replaces a pending one.
 */
package com.zenlabex.jp.sde4sd.commons.camera;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.gson.Gson;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.data.SdeCameraImageData;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;

import java.util.HashMap;
import java.util.Map;

public class SdeSecureCamera extends SdeCmnIFBase {

	/*
	 * マクロ定義
	 */
	public static final String KEY_FACING = "facing";
	public static final String KEY_VIEW_FINDER_IMAGE = "viewfinderimage";

	public static final String RESULT_SUCCESS = "status.OK";
	public static final String RESULT_CANCEL = "status.CANCEL";
	public static final String RESULT_FAILED = "status.NG";
	public static final String RESULT_MSG_SUCCESS = "";
	public static final String KEY_RESULT_IMAGE = "image";
	public static final String KEY_RESULT_HEIGHT = "height";
	public static final String KEY_RESULT_WIDTH = "width";
	public static final String KEY_RESULT_STATUS = "status";
	public static final String KEY_RESULT_ERRMESSAGE = "errormsg";

	public static final String CAPTURE_IMAGE_TEMPORARY_FILE = "captureImageTemp";
	public static final String KEY_RESULT_DATA = "data";
	public static final String KEY_RESULT_RESULT = "result";

	/**
	 * The receiver's filter listens for these three actions.
	 */
	public static final String ACTION_SDECAMERA_RESULT = "ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_RESULT";
	public static final String ACTION_SDECAMERA_CANCEL = "ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_CANCEL";
	public static final String ACTION_SDECAMERA_ERROR = "ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_ERROR";

	/**
	 * Static, so every instance shares it and the latest capture decides which callback receives
	 * the result.
	 */
	private static String mCallBack = null;
	/**
	 * Static, so a later capture can unregister and replace a receiver that an earlier one left;
	 * notifyResult unregisters it too.
	 */
	private static SdeCameraResultReceiver receiver;
	private IntentFilter intentFilter;
	private Context mContext =null;
	private String facing = null;
	private String viewFinderImage = null;

	public boolean capture(SdeCmnIFParam param) {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		// 戻り値初期化
		boolean rsl = true;

		// 呼び出し元コールバック設定取得
		mCallBack = param.getStringParam("callback");
		// Missing parameters stay null and are passed to the activity as null extras.
		facing = param.getStringParam(KEY_FACING);
		viewFinderImage = param.getStringParam(KEY_VIEW_FINDER_IMAGE);

		// コールバック設定があるか確認
		if (mCallBack != null) {
			// レシーバー登録
			// A receiver still waiting from an earlier call is unregistered before it is replaced.
			if (receiver != null) {
				sdeGetContext().unregisterReceiver(receiver);
			}
			receiver = new SdeCameraResultReceiver();
			intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_SDECAMERA_RESULT);
			intentFilter.addAction(ACTION_SDECAMERA_CANCEL);
			intentFilter.addAction(ACTION_SDECAMERA_ERROR);
			// From API 33 the flagged form is used, and RECEIVER_NOT_EXPORTED limits delivery to
			// broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				sdeGetContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				sdeGetContext().registerReceiver(receiver, intentFilter);
			}

			// インテントを拡張したカメラの呼び出し
			// Intentの生成
			Intent intent = new Intent(sdeGetContext(), CameraAppProxyActivity.class);
			intent.putExtra(KEY_FACING, facing);
			intent.putExtra(KEY_VIEW_FINDER_IMAGE, viewFinderImage);
			sdeGetContext().startActivity(intent);
			rsl = true;
		} else {
			// Without a callback, no receiver is registered and no activity is started.
			rsl = false;
		}
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
		return rsl;
	}

	private class SdeCameraResultReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			// Kept for the resource lookup and the dialog in notifyResult.
			mContext = context;

			SdeCmnLogTrace.dIn(new Throwable().getStackTrace(),intent.getAction());

			String action = intent.getAction();
			// Any other action is ignored, and the receiver stays registered.
			if (ACTION_SDECAMERA_RESULT.equals(action)) {
				// カメラ画像取得完了
				notifyResult(action);
			} else if (ACTION_SDECAMERA_CANCEL.equals(action)) {
				// カメラ画像取得キャンセル
				notifyResult(action);
			} else if (ACTION_SDECAMERA_ERROR.equals(action)) {
				// カメラ画像取得失敗
				notifyResult(action);
			}

		}
	}

	public boolean cancel(SdeCmnIFParam param) {
		// Does nothing and always returns false.
		return false;
	}

	private void notifyResult(String action) {

		SdeCameraImageData cameraData = SdeDataApplication.getImageData();
		// The data is cleared before the checks, so it is consumed once even when no callback is
		// set.
		SdeDataApplication.clearImageData();
		// Image data takes priority whatever the action. The callback gets two JSON arguments: a
		// status object (status.OK, empty errormsg) and an object with height, width and the
		// base64 image. A result broadcast without image data calls no callback at all.
		if (mCallBack != null && cameraData != null) {
			Map<String, Object> result = new HashMap<>();
			result.put(KEY_RESULT_HEIGHT, cameraData.height);
			result.put(KEY_RESULT_WIDTH, cameraData.width);
			result.put(KEY_RESULT_IMAGE, cameraData.base64Data);
			Gson gson = new Gson();
			sdeCallBackJavaScript(mCallBack + "(" 
					+ gson.toJson(getStatusHashMap(RESULT_SUCCESS, RESULT_MSG_SUCCESS)) + ","
					+ gson.toJson(result) + ")");
		} else if( mCallBack != null ) {
			// A cancel is reported as status.OK with an empty message and no second argument.
			if(action.equals(ACTION_SDECAMERA_CANCEL)) {
				Gson gson = new Gson();
				sdeCallBackJavaScript(mCallBack + "(" + gson.toJson(getStatusHashMap(RESULT_SUCCESS,RESULT_MSG_SUCCESS)) + ")");
			} else if(action.equals(ACTION_SDECAMERA_ERROR)) {
				Gson gson = new Gson();
				// Reports status.NG with the localized launch-failure message, then shows a modal
				// dialog whose only button just dismisses it.
				sdeCallBackJavaScript(mCallBack + "(" + gson.toJson(getStatusHashMap(RESULT_FAILED,mContext.getResources().getString(R.string.result_msg_failed_launch_camera))) + ")");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.camera_permision_msg);
				builder.setNegativeButton(R.string.camera_dialog_btn_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				// Not cancelable, so the dialog closes only through its button.
				builder.setCancelable(false);
				builder.show();
			}
		}

		// レシーバー開放
		if( receiver != null ) {
			// Unregistered after any of the three actions, so each capture produces at most one
			// callback.
			sdeGetContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Builds the callback's first argument, for example status.NG with the failure text under the
	 * keys status and errormsg.
	 */
	private HashMap<String,String> getStatusHashMap(String status, String message) {
		HashMap<String,String> map = new HashMap<>();
		map.put(KEY_RESULT_STATUS, status);
		map.put(KEY_RESULT_ERRMESSAGE, message);
		return map;
	}
}
