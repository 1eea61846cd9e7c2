/*
 * Runs a camera scan for a caller and broadcasts the outcome to this app. onCreate either starts
 * the scanner at once or asks for the camera permission, and onRequestPermissionsResult then
 * either starts it or ends the activity. The scanner is the journeyapps capture flow shown through
 * QRCodeCaptureActivity, configured from this activity's intent extras. onActivityResult turns the
 * scan reply into the status and data fields and finishes, and onDestroy broadcasts those two
 * fields, so each path that finishes the activity ends in one result broadcast.
 */
package com.zenlabex.jp.sde4sd.commons.qrcode;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

public class QRCodeReaderActivity extends Activity {

	/**
	 * These three keys are read as booleans from the launching intent and passed on unchanged as
	 * scanner extras, each false when absent.
	 */
	public static final String KEY_OPTION_KEEP_TRACKING = "keeptracking";
	public static final String KEY_OPTION_SHOW_TEXT = "showtext";
	public static final String KEY_OPTION_ENABLE_VIEW_FINDER = "enableviewfinder";
	/**
	 * Accepted values of the "barcodeformat" extra; any other value leaves the scanner's format
	 * list untouched.
	 */
	private static final String ONE_D_CODE_TYPES = "barcode";
	private static final String TWO_D_CODE_TYPES = "qrcode";
	private static final String ALL_CODE_TYPES = "all";
	
	public static final String RESULT_SUCCESS = "status.OK";
	public static final String RESULT_FAILED = "status.NG";
	public static final String KEY_RESULT_RESULT = "result";
	public static final String KEY_RESULT_DATA = "data";
	private static final String TAG = "QRCodeReaderActivity";
	private static int REQUEST_CAMERA_PERMISSION = 1001;

	private static final int REQUEST_CODE_SCAN = 2001;
	private AlertDialog alertDialog;

	/**
	 * Both fields start as a failure with empty data, so a finish before any scan reply, such as
	 * after a denied permission, broadcasts RESULT_FAILED.
	 */
	private String mScanResult = RESULT_FAILED;
	private String mScanData = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With the permission already granted, no request dialog is shown; otherwise the scan
		// waits for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(
				getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			startQrCodeReader();
		} else {
			ActivityCompat.requestPermissions(
					this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
		}

	}

	private void startQrCodeReader() {

		// Lock the orientation to the current display rotation
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case Surface.ROTATION_90:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			// A 180-degree rotation requests no orientation here, so whatever orientation was
			// already requested stays in effect.
			case Surface.ROTATION_180:
				break;

			case Surface.ROTATION_270:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
		}

		ScanOptions options = new ScanOptions();

		setBarcodeFormat(options);

		options.setCameraId(0);

		options.setBeepEnabled(false);

		options.setBarcodeImageEnabled(true);

		options.setOrientationLocked(true);

		Intent activityIntent = getIntent();

		options.addExtra(
				KEY_OPTION_KEEP_TRACKING,
				activityIntent.getBooleanExtra(KEY_OPTION_KEEP_TRACKING, false));

		options.addExtra(
				KEY_OPTION_SHOW_TEXT,
				activityIntent.getBooleanExtra(KEY_OPTION_SHOW_TEXT, false));

		options.addExtra(
				KEY_OPTION_ENABLE_VIEW_FINDER,
				activityIntent.getBooleanExtra(KEY_OPTION_ENABLE_VIEW_FINDER, false));



		// The capture screen is QRCodeCaptureActivity rather than the library's own; its static
		// isCancel flag is read in onActivityResult.
		options.setCaptureActivity(QRCodeCaptureActivity.class);

		startActivityForResult(options.createScanIntent(this), REQUEST_CODE_SCAN);
	}

	private void setBarcodeFormat(ScanOptions options) {

		Intent activityIntent = getIntent();
		String barcodeFormat = activityIntent.getStringExtra("barcodeformat");

		// The null check must come first, because a switch on a null String throws
		// NullPointerException. When the extra is missing or empty, setDesiredBarcodeFormats is
		// never called, so the library's own default formats apply.
		if ((barcodeFormat == null) || barcodeFormat.isEmpty()) {

			SdeCmnLogTrace.w(TAG, "setBarcodeFormat# barcodeFormat is invalid");
			return;
		}

		// There is no default branch, so an unknown value such as "pdf" is ignored without the
		// warning a missing value gets.
		switch (barcodeFormat) {

			case TWO_D_CODE_TYPES:
				options.setDesiredBarcodeFormats(QRCodeReaderOption.TWO_D_CODE_TYPES);
				break;

			case ONE_D_CODE_TYPES:
				options.setDesiredBarcodeFormats(QRCodeReaderOption.ONE_D_CODE_TYPES);
				break;

			case ALL_CODE_TYPES:
				options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
				break;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// An interrupted request arrives with empty arrays and so counts as a denial here.
			if (permissions.length == 1 &&
					grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startQrCodeReader();
			} else {
				// Above Q, that is API 30 and up, a dialog that cannot be dismissed by back or
				// outside taps offers the settings page or cancel, and either button finishes the
				// activity.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle(getResources().getString(R.string.camera_permission_not_granted_dialog_title))
							.setMessage(getResources().getString(R.string.camera_permission_not_granted_dialog_text))
							.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.camera_permission_not_granted_dialog_button_setting),
									(dialog, id) -> {
										// Opens this app's page in the system settings, where the
										// user can grant the camera; the activity finishes at
										// once, so the scan does not resume on return.
										String packageUrl = "package:" + getPackageName();
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageUrl));
										startActivity(intent);
										
										alertDialog = null;
										finish();
									})
							.setNegativeButton(getResources().getString(R.string.cancel),
									(dialog, id) -> {
										dialog.cancel();
										
										alertDialog = null;
										finish();
									});

					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					}
				else {
					// On Q and below, the user sees a toast, an error action is broadcast, and the
					// activity finishes, which also sends the failure result from onDestroy.
					Toast.makeText(this, R.string.permision_camera_msg, Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();
					intent.setAction("ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_ERROR");
					sendBroadcast(intent);

					finish();
				}
			}
		}

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == REQUEST_CODE_SCAN) {

			ScanIntentResult result = ScanIntentResult.parseActivityResult(resultCode, intent);

			// Any non-null reply intent counts as success whatever resultCode says, and its
			// contents become the data. With no intent, the static cancel flag separates a user
			// cancel, reported as success with empty data and reset for the next scan, from any
			// other failure.
			if (intent != null) {

				mScanResult = RESULT_SUCCESS;
				mScanData = result.getContents();

			} else {

				if (QRCodeCaptureActivity.isCancel == true) {
					QRCodeCaptureActivity.isCancel = false;

					mScanResult = RESULT_SUCCESS;
					mScanData = "";
				} else {
					mScanResult = RESULT_FAILED;
					mScanData = "";

					super.onActivityResult(requestCode, resultCode, null);
				}
			}
		}

		// finish runs for every request code, so onDestroy sends the broadcast built from the
		// fields just set.
		finish();
	}

	@Override
	protected void onDestroy() {

		Intent intent = new Intent("com.zenlabex.jp.sde4sd.commons.qrcode.QRCodeReaderActivity.ACTION_QRCODE_READER_RESULT");
		intent.putExtra(KEY_RESULT_RESULT, mScanResult);
		intent.putExtra(KEY_RESULT_DATA, mScanData);
		// The broadcast is limited to this app's own package, so no other app receives the data.
		intent.setPackage(getApplicationContext().getPackageName());
		sendBroadcast(intent);

		super.onDestroy();
	}

}
