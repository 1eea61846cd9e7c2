/*
 * Reacts to boot-completed, USB state and media mount or unmount broadcasts by recording device
 * state through SdeUiSharedData and, when the REMOVABLE_STORAGE_MONITOR security value is nonzero,
 * sending the all_end broadcast and storing a disable-launch reason in SdeCntlActivity.reason_. On
 * boot it first clears cookies and downloaded files if the security profile asks for it, then
 * either keeps or clears the stored device state. A USB connect that arrives before the system
 * reports boot completion sets a flag, so that the later boot-completed broadcast keeps that
 * stored state instead of clearing it. The three action checks are separate if blocks, and the
 * media block is skipped entirely while monitoring is off.
 */
package com.zenlabex.jp.sbrowser4android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiDownloadFileView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * [SBrowser Class] Device State Receiver
 */
public class DeviceStateReceiver extends BroadcastReceiver {

    /** TAG for LOG */
    private final static String TAG = "DeviceStateReceiver";

    /**
     * onReceive
     * 
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(
            Context context,
            Intent intent) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        
        // intent key = action
        String action = intent.getAction();
        SdeCmnLogTrace.d(new Throwable().getStackTrace(), "action = " + action);

        // Stays false unless a USB connect broadcast runs the getprop check below.
        boolean acceptBootCompleted = false;

        // Boot, USB and media handling are independent if blocks rather than else-if, so each
        // action runs only its own block, while the monitor guard further down is still evaluated
        // for every action.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
            
            // 前回のがまだ残っている可能性があるのでここでも削除実行
            deleteAllData(context);

            // The flag is only set true by the USB branch below when a connect arrived before
            // sys.boot_completed; in that case the state saved then is left alone and only the
            // flag is reset, otherwise clearDeviceStatePref wipes the saved device state.
            if(SdeUiSharedData.getReceivedUsbBroadcast(context)) {
                // USBプロパティ確認で判明した場合はこちら
                
                // フラグを落としてしまう
                SdeUiSharedData.setReceivedUsbBroadcast(context, false);
                
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
            } else {
                // 通常OSがBOOT_COMPLETEDで送出される場合はこちら
                
                SdeUiSharedData.clearDeviceStatePref(context);
                
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
            }

            SdeCmnLogTrace.d(new Throwable().getStackTrace());
        }

        // A missing "connected" extra reads as false through Bundle.getBoolean and is handled as a
        // disconnect.
        if (action.equals("android.hardware.usb.action.USB_STATE")) {

            Bundle extras = intent.getExtras();
            boolean isUsbConnected = extras.getBoolean("connected");
            SdeCmnLogTrace.d(new Throwable().getStackTrace(), "isUsbConnected = " + isUsbConnected);

            // Remains null on disconnect, so the all_end broadcast below can only follow a
            // connect.
            SdeCmnLaunchMonitor.DisableLaunchReason reason = null;

            if (isUsbConnected) {
                
                SdeCmnLogTrace.d(new Throwable().getStackTrace());

                // 起動完了状態を自分で確認する
            	SdeCmnLogTrace.d(new Throwable().getStackTrace());
                
                acceptBootCompleted = acceptBootCompleted();
                SdeCmnLogTrace.d(new Throwable().getStackTrace(), "acceptBootCompleted = " + acceptBootCompleted);

                // Records that the connect came before boot finished, so the BOOT_COMPLETED branch
                // later resets the flag and keeps this USB state rather than clearing it.
                if(!acceptBootCompleted) {
                    // 起動完了前に受信したことを記録
                    SdeUiSharedData.setReceivedUsbBroadcast(context, true);

                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                }
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
	            // 状態を保存
	            SdeUiSharedData.setUsbConnectState(context, isUsbConnected);
                reason = SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_USB_DEVICE_CONNECTED;
                SdeCmnLogTrace.d(new Throwable().getStackTrace(), "reason = " + reason);
                
            } else {
                
            	// 状態を保存
                SdeUiSharedData.setUsbConnectState(context, isUsbConnected);
                // A disconnect drops any reason stored by an earlier connect or mount, so that
                // reason no longer applies.
                SdeCntlActivity.reason_ = null;
                
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
            }
            
            // The connect state is saved above whatever this setting is; only the shutdown and the
            // reason depend on monitoring being enabled.
            if (SdeUiSharedData.getSecurityInfo(context, 
                          SdeUiSharedData.SECURITY_PARAMS.REMOVABLE_STORAGE_MONITOR) != 0) {
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
                
                if (reason != null) {
                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                    
                    // From API 33 the broadcast is limited to this app's own package with
                    // setPackage; reason_ is assigned only after the broadcast has been sent.
                    Intent allEndIntent = new Intent("com.zenlabex.jp.sbrowser4android.all_end");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        allEndIntent.setPackage(context.getPackageName());
                    }
                    context.sendBroadcast(allEndIntent);
                    
                    SdeCntlActivity.reason_ = reason;
                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                } 
                
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
            }
        } 

        // Re-reads the monitor setting so that mount and unmount actions are ignored completely
        // while monitoring is off, including the saved storage state.
        if (SdeUiSharedData.getSecurityInfo(context, 
                SdeUiSharedData.SECURITY_PARAMS.REMOVABLE_STORAGE_MONITOR) != 0) {
            
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
            
            if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
                
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
                
                // Path of the mounted volume, taken from the intent's data URI.
                String path = intent.getData().getPath();
                SdeCmnLogTrace.d(new Throwable().getStackTrace(), "path = " + path);
    
                String deviceN = Build.MODEL;
                // Default external card path, replaced for three specific models whose card mounts
                // elsewhere; for example, a volume mounted at /mnt/sdcard2 matches only on the
                // second listed model, and mounts at any other path leave state and reason
                // untouched.
                String extPath = "/storage/sdcard1";
                SdeCmnLogTrace.d(new Throwable().getStackTrace(), "extPath = " + extPath);
                
                if (deviceN.equals("LT-TLA")) {
                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                    extPath = "/mnt/ext_sdcard";
                } else if (deviceN.equals("Sony Tablet S")) {
                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                    extPath = "/mnt/sdcard2";
                } else if (deviceN.equals("N-06D")){
                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                    extPath = "/mnt/sdcard/external_sd";
                }
                
                if (path.equals(extPath)) {
                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                    
                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                    SdeUiSharedData.setExternalStorageState(context, true);
                    SdeCmnLaunchMonitor.DisableLaunchReason reason = SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_MOUNT_EXTERNAL_STORAGE;
    
                    Intent allEndIntent = new Intent("com.zenlabex.jp.sbrowser4android.all_end");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        allEndIntent.setPackage(context.getPackageName());
                    }
                    context.sendBroadcast(allEndIntent);
                    
                    SdeCntlActivity.reason_ = reason;
                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                }
            } else if (action.equals("android.intent.action.MEDIA_UNMOUNTED") ||
                    action.equals("android.intent.action.MEDIA_BAD_REMOVAL") ||
                    action.equals("android.intent.action.MEDIA_EJECT") ||
                    action.equals("android.intent.action.MEDIA_REMOVED") ||
                    action.equals("android.intent.action.MEDIA_UNMOUNTABLE")) {
                
                // 状態を保存
                SdeUiSharedData.setExternalStorageState(context, false);
                
                // Any of the five removal or unmount actions marks external storage absent
                // whatever the volume path, and clears reason_ without sending all_end.
                SdeCntlActivity.reason_ = null;
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
            }
        }
        
        
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }
    
    /**
     * acceptBootCompleted
     * 
     * @return true  Completed,
     *         false  not Completed
     */        
    private boolean acceptBootCompleted() {
        // Runs getprop sys.boot_completed as a child process, waits for it to exit and then joins
        // every output line into one string. Empty output, which is also the result after a caught
        // exception, returns false; output parsing to 0 returns false; any other integer, such as
        // "1", returns true.
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        StringBuilder cmdreturn = new StringBuilder();
        Process process = null;
        try {
        	
        	SdeCmnLogTrace.d(new Throwable().getStackTrace());
            
            // ローカルプロセス実行
            process = Runtime.getRuntime().exec("getprop sys.boot_completed");
            process.waitFor();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    cmdreturn.append(line);
                }
            }
            
            SdeCmnLogTrace.d(new Throwable().getStackTrace());

        } catch (InterruptedException e) {
            // restore the interrupt status
            Thread.currentThread().interrupt();
            SdeCmnLogTrace.e(this.getClass().getName(), "run# InterruptedException", e);
        } catch (Exception  e) {
            SdeCmnLogTrace.e(new Throwable().getStackTrace(), e.getMessage());

            SdeCmnLogTrace.e(this.getClass().getName(), "acceptBootCompleted# Exception", e);
        } finally {
            // Destroyed in finally so that the child process is released even when the wait or the
            // read throws.
            if(process!=null) { process.destroy(); }
        }

        SdeCmnLogTrace.d(new Throwable().getStackTrace(), "cmdreturn = " + cmdreturn);

        if(cmdreturn.length() == 0 || Integer.parseInt(cmdreturn.toString()) == 0) {
            SdeCmnLogTrace.d(new Throwable().getStackTrace(), "false");
            return false;
        }

        SdeCmnLogTrace.d(new Throwable().getStackTrace(), "true");
        return true;
    }

    /**
     * deleteAllData
     * 
     * @param context
     *             Context
     */
    private void deleteAllData(Context context) {
        // Parses the security profile and, only when its clear-cache setting is exactly 1, removes
        // all WebView cookies and all downloaded files. Any exception during parsing or deletion
        // is logged as a warning and swallowed, so the boot handling in onReceive goes on.
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        try {
            // セキュリティプロファイルファイルを読み込み
            SdeCmnSecurityProfileParser securityProfileParser =
                    new SdeCmnSecurityProfileParser(context);
    
            securityProfileParser.xmlParse(context);
    
            // キャッシュクリアチェック
            int clearCacheSetting = securityProfileParser.getClearCache();
            if (clearCacheSetting == 1) {
                
                CookieManager cookieManager = CookieManager.getInstance();
                // CookieSyncManager.getInstance throws unless createInstance has run first, so
                // this call must come before the sync below.
                CookieSyncManager.createInstance(context);
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();

                SdeCmnLogTrace.d(TAG, "deleteAllData delete");

                SdeUiDownloadFileView.deleteAllDownloadFile(context);
            }
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "SecurityProfileParser Parse error", e);
        }
        SdeCmnLogTrace.d(TAG, "deleteAllData out");
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());

    }
}
