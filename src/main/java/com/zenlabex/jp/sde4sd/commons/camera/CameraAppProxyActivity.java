/*
 * Sits between a caller and SdeCameraActivity. It checks or requests the camera permission,
 * launches the camera screen for a result, and reports the outcome as one of three broadcasts
 * (result, cancel or error) before finishing. The facing and viewfinderimage extras are read in
 * onCreate and passed on when startCamera runs, either at once or after the permission callback.
 * mBroadcastReceiver also acts as a marker: it is set only once the camera screen has been
 * launched, and onDestroy either unregisters it or, when it is still null, sends the error
 * broadcast. onResume may broadcast ALLEND, and that same receiver answers it with a cancel
 * broadcast.
 */
package com.zenlabex.jp.sde4sd.commons.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;

/**
 * Requests the camera permission, starts the camera screen and broadcasts its result.
 */
public class CameraAppProxyActivity extends Activity {

    private static final String TAG = CameraAppProxyActivity.class.getSimpleName();
    
    /**
     * Null until startCamera has launched the camera screen; onDestroy tests it to choose between
     * unregistering and reporting an error.
     */
    private BroadcastReceiver mBroadcastReceiver = null;
    /**
     * App-wide end action; onResume sends it, and the receiver registered in startCamera answers
     * it by cancelling and finishing.
     */
    public static final String ALLEND = "com.zenlabex.jp.sbrowser4android.all_end";
    /**
     * Read from the launching intent in onCreate and forwarded unchanged to SdeCameraActivity.
     */
    private String facing = null;
    private String viewFinderImage = null;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request made in
     * onCreate.
     */
    private static int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Request code for the camera screen; onActivityResult only maps results carrying this code to
     * broadcasts.
     */
    private static int RESULT_CAMERA = 1001;
    /**
     * Holds the permission dialog while it is shown; either button clears it before finishing.
     */
    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        super.onCreate(savedInstanceState);

        // The extras are stored in fields before branching, because startCamera may run later from
        // onRequestPermissionsResult, where the intent is not at hand.
        Intent intent = getIntent();
        facing = intent.getStringExtra("facing");
        viewFinderImage = intent.getStringExtra("viewfinderimage");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }else {
            // The answer arrives asynchronously in onRequestPermissionsResult, which starts the
            // camera or handles the refusal.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Counts as granted only with exactly one permission and one result; an empty array,
            // as from an interrupted request, goes down the refusal path.
            if (permissions.length == 1 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // Above Android Q a dialog offers to open this app's settings page. On older
                // versions a toast is shown, an error broadcast is sent and the screen ends.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    // Offer to open the app settings so the permission can be granted there
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // Not cancelable, so the dialog only closes through one of its two buttons,
                    // and both of them finish the activity.
                    alertDialogBuilder.setTitle(getResources().getString(R.string.camera_permission_not_granted_dialog_title))
                            .setMessage(getResources().getString(R.string.camera_permission_not_granted_dialog_text))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.camera_permission_not_granted_dialog_button_setting),(dialog, which) -> {
                                // The package: URI selects this app's own details page in the
                                // system settings.
                                String packageUri = "package:" + getPackageName();
                                Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                        Uri.parse(packageUri));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    settingsIntent.setPackage(getApplicationContext().getPackageName());
                                }
                                startActivity(settingsIntent);

                                mAlertDialog = null;
                                // Finishing leaves mBroadcastReceiver null, so onDestroy sends the
                                // error broadcast.
                                finish();
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                                dialog.cancel();

                                mAlertDialog = null;
                                finish();
                            });
                    mAlertDialog = alertDialogBuilder.create();
                    mAlertDialog.show();
                } else {
                    Toast.makeText(this, R.string.permision_camera_msg, Toast.LENGTH_SHORT).show();
                    Intent intentAction = new Intent();
                    // From Android 13 on, each broadcast in this class is limited to this app's
                    // package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intentAction.setPackage(getPackageName());
                    }
                    intentAction.setAction("ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_ERROR");
                    sendBroadcast(intentAction);
                    finish();
                }
            }
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Starts the camera screen and listens for the app-wide end broadcast.
     */
    private void startCamera() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        // Explicit intent to the camera screen carrying both forwarded extras.
        Intent intent = new Intent(CameraAppProxyActivity.this,
                SdeCameraActivity.class);

        intent.putExtra("facing", facing);
        intent.putExtra("viewfinderimage", viewFinderImage);

        try {
            // Hides the status and navigation bars before the camera screen comes up.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // The result comes back in onActivityResult under RESULT_CAMERA.
            startActivityForResult(intent, RESULT_CAMERA);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ALLEND);

            // Created only after startActivityForResult returns, so an ActivityNotFoundException
            // leaves the field null.
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Turns the app-wide end signal into a cancel report for listeners, then
                    // closes this proxy.
                    Intent intentAction = new Intent();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intentAction.setPackage(CameraAppProxyActivity.this.getPackageName());
                    }
                    intentAction.setAction("ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_CANCEL");
                    CameraAppProxyActivity.this.sendBroadcast(intentAction);
                    CameraAppProxyActivity.this.finish();
                }
            };

            // Android 13 and later take an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, intentFilter);
            }
        } catch (ActivityNotFoundException e) {
            // Reached when no activity matches the camera intent; listeners get an error
            // broadcast.
            SdeCmnLogTrace.e(TAG, "startCamera# ActivityNotFoundException", e);
            Intent intentAction = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intentAction.setPackage(getPackageName());
            }
            intentAction.setAction("ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_ERROR");
            sendBroadcast(intentAction);
        }

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace(), "requestCode = " + requestCode
                + " resultCode = " + resultCode);

        if (requestCode == RESULT_CAMERA) {
            // Only RESULT_OK counts as success. The picture itself is not in the broadcast,
            // because SdeCameraActivity stores it in SdeDataApplication before returning.
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.setPackage(getPackageName());
                }
                intent.setAction("ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_RESULT");
                sendBroadcast(intent);
            } else {
                // Any other code, including RESULT_CANCELED from the Cancel button or from
                // SdeCameraActivity finishing without a result, becomes a cancel broadcast.
                Intent intent = new Intent();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.setPackage(getPackageName());
                }
                intent.setAction("ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_CANCEL");
                sendBroadcast(intent);
            }

        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Finishes whatever the request code was, which in turn runs onDestroy.
        finish();

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    @Override
    public void onDestroy() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        super.onDestroy();
        // A registered receiver means the camera screen was launched and its outcome has already
        // been reported elsewhere.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }else{
            // The camera was never started
            Intent intent = new Intent();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.setPackage(getPackageName());
            }
            intent.setAction("ext.sdesample.device.ExtSdeCameraImage.ACTION_SDECAMERA_ERROR");
            sendBroadcast(intent);
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Ends the app when USB debugging is on and the security setting forbids it.
     */
    @Override
    protected void onResume() {
        boolean usbDebugMode = false;

        SdeCmnLaunchMonitor launchMonitor = new SdeCmnLaunchMonitor(this);
        // A flag value of 1 turns the USB debugging check on; any other value skips it.
        int securityParamsVerifyFlg = SdeUiSharedData.getSecurityInfo(this, SdeUiSharedData.SECURITY_PARAMS.USB_DEBUG_MODE);
        if (securityParamsVerifyFlg == 1) {
            if (launchMonitor.isUsbDebugMode()) {
                usbDebugMode = true;
                // The receiver registered in startCamera picks this up, sends a cancel broadcast
                // and finishes the proxy.
                Intent intent = new Intent(ALLEND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.setPackage(getApplicationContext().getPackageName());
                }
                sendBroadcast(intent);
            }
        }

        if (usbDebugMode) {
            // Records the reason the launch was refused, for SdeCntlActivity.
            SdeCntlActivity.reason_ = SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_USB_DEBUG;
        }

        super.onResume();
    }
}
