/*
 * Takes a broadcast carrying DATA_NAME, VERSION and URI extras, copies the content behind URI into
 * files/SecurityProfile.zip, and then posts a notification and starts
 * SdeCntlForceLogoutChooserActivity. Once URI is present, a DATA_UPDATE_RESULT broadcast always
 * follows, echoing the three extras with RESULT 0 on success or -1001 on any exception. The extras
 * and the context are kept in instance fields by onReceive, and sendResponse, sendNotification,
 * showDialog and forceFinish read them, so those helpers depend on onReceive having run on the
 * same instance.
 */
package com.zenlabex.jp.sbrowser4android.receiver;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlForceLogoutChooserActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * [SBrowser Class] SecurityProfileReceiver
 */
public class SecurityProfileReceiver extends BroadcastReceiver {

    /** TAG */
    private static final String TAG = "SecurityProfileReceiver";

    /** セキュリティプロファイル保存用ファイル */
    private static String mSave_file = "SecurityProfile.zip";

    /** パッケージ名 */
    private static final String PACKAGE_NAME = "com.zenlabex.jp.sbrowser4android";

    /** Context */
    private Context mContext = null;

    /** DATA_NAME */
    private String mDat_name = null;

    /** VERSION */
    private String mDat_ver = null;

    /** URI */   
    private String mStr_uri = null;

    private static AlertDialog sAlertDialog;

    /**
     * getSecurityProfilePath
     * 
     * @param context Context
     * @return ファイルパス
     */
    public static String getSecurityProfilePath(Context context) {
        // Rebuilds the files directory from its parent; for example, a files dir of <app
        // dir>/files gives <app dir>/files/SecurityProfile.zip.
        SdeCmnLogTrace.d(TAG, "getSecurityProfilePath#IN");

        StringBuilder save_file;

        save_file = new StringBuilder();
        save_file.append(context.getFilesDir().getParent());
        save_file.append(File.separatorChar);
        save_file.append("files");
        save_file.append(File.separatorChar);
        save_file.append(mSave_file);

        SdeCmnLogTrace.d(TAG, "getSecurityProfilePath#OUT#" + save_file.toString());
        return save_file.toString();
    }

    /**
     * onReceive
     * 
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context,
            Intent intent) {
        SdeCmnLogTrace.d(TAG, "onReceive#IN");

        // Checked before anything is stored, so no response is sent for a null context or intent.
        if ((context == null) || (intent == null)) {
            SdeCmnLogTrace.d(TAG, "onReceive#OUT#ParamError");
            return;
        }

        // Kept for the helper methods, which take no context parameter.
        mContext = context;

        // DATA_NAME取得
        mDat_name = intent.getStringExtra("DATA_NAME");

        // VERSION取得
        mDat_ver = intent.getStringExtra("VERSION");

        // URI取得
        mStr_uri = intent.getStringExtra("URI");
        // Returns without sending any DATA_UPDATE_RESULT; DATA_NAME and VERSION, by contrast, may
        // be null and are then echoed back as null.
        if (mStr_uri == null) {
            return;
        }
        Uri filepath = Uri.parse(mStr_uri);

        ContentResolver contentResolver = context.getContentResolver();
        // FileOutputStream replaces any earlier profile file on each receipt.
        File file = new File(getSecurityProfilePath(context));
        // Stays 0 on success; every catch below sets -1001.
        int sendValue = 0;
        InputStream in = null;
        // The try-with-resources output stream is closed before the catch and finally blocks run,
        // so the file is complete by the time the response is sent.
        try (OutputStream out = new FileOutputStream(file)) {
            in = contentResolver.openInputStream(filepath);
            // Copies in 1024-byte chunks, writing only the bytes read so that a short final chunk
            // adds no stale bytes.
            byte[] buf = new byte[1024];
            int length;
            while (true) {
                length = in.read(buf);
                if (-1 == length) {
                    break;
                }
                out.write(buf, 0, length);
            }

            // 通知表示
            sendNotification();
            // ダイアログ要求を投げる。
            showDialog();

            SdeCmnLogTrace.d(TAG, "onReceive#Receive!!!!!!!");

        } catch (FileNotFoundException e) {
            // FileNotFoundException
            sendValue = -1001;
            SdeCmnLogTrace.e(TAG, "onReceive# FileNotFoundException",e);
            SdeCmnLogTrace.e(TAG, "onReceive#" + e.getMessage());
            // キャッチするエラーハンドリングはメソッドの最後に処理する

        } catch (IOException e) {
            // IOException
            sendValue = -1001;
            SdeCmnLogTrace.e(TAG, "onReceive#" + e.getMessage());
            // キャッチするエラーハンドリングはメソッドの最後に処理する

        } catch(Exception e) {
            // Exception
            sendValue = -1001;
            SdeCmnLogTrace.e(TAG, "onReceive# Exception" + e.getMessage());
            SdeCmnLogTrace.e(TAG, "onReceive#" + e.getMessage());
            // キャッチするエラーハンドリングはメソッドの最後に処理する
        } finally {
            SdeCmnLogTrace.e(TAG, "onReceive#sendValue " + sendValue);

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    SdeCmnLogTrace.e(TAG, "onReceive# " + e.getMessage());
                }
            }

            // レスポンス送信
            sendResponse(sendValue);
        }

        SdeCmnLogTrace.d(TAG, "onReceive#OUT");

    }

    /**
     * sendResponse
     * 
     * @param result 実行結果
     */
    private void sendResponse(int result) {
        SdeCmnLogTrace.d(TAG, "sendResponse#IN#result#" + result);

        // Reads the extras stored by onReceive, so it must only run after they have been set.
        Intent intent = new Intent("com.zenlabex.android.dmlite.action.DATA_UPDATE_RESULT");
        intent.putExtra("DATA_NAME", mDat_name);
        intent.putExtra("VERSION", mDat_ver);
        intent.putExtra("URI", mStr_uri);
        intent.putExtra("PACKAGE_NAME", PACKAGE_NAME);
        intent.putExtra("RESULT", result);

        // ResponseIntentの発行(API 33以降は要求元であるURIの提供アプリ宛て)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the response goes to the package owning the content provider behind the
            // URI's authority; if no provider resolves, it falls back to this app's own package.
            ProviderInfo provider = mContext.getPackageManager().resolveContentProvider(Uri.parse(mStr_uri).getAuthority(), 0);
            intent.setPackage(provider != null ? provider.packageName : mContext.getPackageName());
        }
        mContext.sendBroadcast(intent);

        SdeCmnLogTrace.d(TAG, "sendResponse#OUT");
    }

    /**
     * sendNotification 通知表示
     */
    private void sendNotification() {
        SdeCmnLogTrace.d(TAG, "sendNotification#IN");

        // Intentを定義
        Intent notificationIntent = new Intent(mContext, SdeCntlForceLogoutChooserActivity.class);

        // PendingIntentを定義
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added only
        // on those versions.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            flag = flag | PendingIntent.FLAG_MUTABLE;
        }
        // Fixed request code 1 with FLAG_UPDATE_CURRENT reuses and updates a single PendingIntent
        // rather than creating a new one each time.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 1, notificationIntent, flag );

        // アイコンを取得
        Bitmap bitmapIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.mipmap.ic_launcher_round);

        // 通知の設定
        String channelId = mContext.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext.getApplicationContext(), channelId);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setTicker(mContext.getString(R.string.notification_msg));
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
        notificationBuilder.setContentTitle(mContext.getString(R.string.notification_title));
        notificationBuilder.setContentText(mContext.getString(R.string.notification_msg));
        notificationBuilder.setLargeIcon(bitmapIcon);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND |
                Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        notificationBuilder.setAutoCancel(false);

        // 通知の送信
        NotificationManager nm =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before notify on API 26 and later; re-creating the same channel
        // id does not add a second channel.
        nm.createNotificationChannel(new NotificationChannel(channelId,
                mContext.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        // Fixed id 1, so a newer profile notification replaces the earlier one, and with
        // auto-cancel off it stays after being tapped.
        nm.notify(1, notificationBuilder.build());

        SdeCmnLogTrace.d(TAG, "sendNotification#OUT");
    }

    /**
     * showDialog
     */
    private void showDialog() {
        Intent notificationIntent = new Intent(mContext, SdeCntlForceLogoutChooserActivity.class);
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // from an activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(notificationIntent);
    }

    /**
     * forceFinish
     */
    private void forceFinish() {
        // Sends the all_end broadcast, limited to this app's package from API 33, using the
        // context stored by onReceive.
        SdeCmnLogTrace.d(TAG, "forceFinish#IN");

        /* 開いている画面を終了 */
        Intent allEndIntent = new Intent("com.zenlabex.jp.sbrowser4android.all_end");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            allEndIntent.setPackage(mContext.getPackageName());
        }
        mContext.sendBroadcast(allEndIntent);

        SdeCmnLogTrace.d(TAG, "forceFinish#OUT");
    }
}
