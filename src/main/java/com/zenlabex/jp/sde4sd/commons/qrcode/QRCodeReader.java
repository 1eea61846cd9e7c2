/*
 * Starts the barcode reader screen for a JavaScript caller and sends the outcome back to it.
 * read() stores the callback name and options in static fields, registers a
 * QRCodeReaderResultReceiver for ACTION_QRCODE_READER_RESULT and launches QRCodeReaderActivity
 * with the options as extras. When that broadcast arrives, the receiver unregisters itself and
 * notifyResult() calls the callback with a status object and the read data. Only one receiver is
 * registered at a time, because a new read() removes the previous one.
 */
package com.zenlabex.jp.sde4sd.commons.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.gson.Gson;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.util.HashMap;

public class QRCodeReader extends SdeCmnIFBase {

    private static final String TAG = "QRCodeReader";
    public static final String KEY_BARCODE_FORMAT = "barcodeformat";
    public static final String KEY_OPTION_KEEP_TRACKING = "keeptracking";
    public static final String KEY_OPTION_SHOW_TEXT = "showtext";
    public static final String KEY_OPTION_ENABLE_VIEW_FINDER = "enableviewfinder";

    // コールバックのステータス情報に使用するキーを定義
    public static final String KEY_RESULT_STATUS = "status";
    public static final String KEY_RESULT_ERRMESSAGE = "errormsg";

    // エラーコードに使用する定数を定義
    public static final String RESULT_FAILED = "status.NG";
	
    // QrCodeReader完了通知用のカスタムアクション
    public static final String ACTION_QRCODE_READER_RESULT =
            "com.zenlabex.jp.sde4sd.commons.qrcode.QRCodeReaderActivity.ACTION_QRCODE_READER_RESULT";

    /**
     * These fields are static, so the most recent read() decides the callback and options; an
     * earlier pending call gets no separate answer.
     */
    private static String sCallBack;
    private static QRCodeReaderResultReceiver sReceiver;
    private IntentFilter mIntentFilter;
    private static String barcodeFormat;
    private static boolean keeptracking;
    private static boolean showtext;
    private static boolean enableviewfinder;


    /**
     * QRコードリーダー
     * @param ifParam 呼出パラメータ
     * @return QRコードリーダーを起動した場合はtrue
     */
    public boolean read(final SdeCmnIFParam ifParam) {
        // Returns false and starts nothing when no callback is given.
        boolean ret = false;
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        sCallBack = ifParam.getStringParam("callback");
        barcodeFormat = ifParam.getStringParam(KEY_BARCODE_FORMAT);
        keeptracking = false;
        showtext=false;
        enableviewfinder=false;
        if(ifParam.getBoolParam(KEY_OPTION_KEEP_TRACKING)){
            keeptracking = true;
        }
        if(ifParam.getBoolParam(KEY_OPTION_SHOW_TEXT)){
            showtext=true;
        }
        if(ifParam.getBoolParam(KEY_OPTION_ENABLE_VIEW_FINDER)){
            enableviewfinder=true;
        }
        // パラメータチェック
        if (sCallBack != null) {
            // 前回の呼出しのレシーバーが残っていればアンレジストしてから置き換える
            if (sReceiver != null) {
                this.sdeGetContext().unregisterReceiver(sReceiver);
            }
            sReceiver = new QRCodeReaderResultReceiver();
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(ACTION_QRCODE_READER_RESULT);
            // ブロードキャストレシーバーの登録
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {	// android13以上
                // On Android 13 and later the receiver is registered as not exported, so only
                // broadcasts from this app reach it.
                this.sdeGetContext().registerReceiver(sReceiver, this.mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.sdeGetContext().registerReceiver(sReceiver, this.mIntentFilter);
            }

            // Ｑｒコードリーダーを起動
            Intent intent = new Intent(sdeGetContext(), QRCodeReaderActivity.class);
            intent.putExtra(QRCodeReader.KEY_BARCODE_FORMAT, barcodeFormat);
            intent.putExtra(QRCodeReader.KEY_OPTION_KEEP_TRACKING, keeptracking);
            intent.putExtra(QRCodeReader.KEY_OPTION_SHOW_TEXT, showtext);
            intent.putExtra(QRCodeReader.KEY_OPTION_ENABLE_VIEW_FINDER, enableviewfinder);

            this.sdeGetContext().startActivity(intent);
            // true only means the screen was started; the result arrives later through the
            // receiver.
            ret = true;
        }

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());

        return ret;
    }
    /**
     * QRコードリーダーの結果を通知する。
     *
     * @param result QRコードリーダーの結果ステータス
     * @param codeData 読取ったバーコードのデータ
     */
    private void notifyResult(String result, String codeData) {

        // Without a stored callback, the result is dropped.
        if ( sCallBack == null ) {
            SdeCmnLogTrace.d(TAG, "notifyResult#OUT");
            return;
        }

        // 予約文字「\」「`」をエスケープ
        // 予約文字は、エスケープしないとコールバックに渡した際にJSのパースエラー発生
        codeData = codeData.replace("\\", "\\\\");
        // This escaping happens before Gson quoting, so Gson escapes the added backslashes again:
        // a`b becomes a\`b and is emitted as "a\\`b".
        codeData = codeData.replace("`", "\\`");

        Gson gson = new Gson();
        //コールバックの第一引数はステータス情報（ステータスとエラーメッセージ）
        //コールバックの第二引数にQrコードなどの読取ったバーコードのデータ
        String errMessage = "";
        // Only RESULT_FAILED gets an error message, a fixed camera start failure text; any other
        // status sends an empty string.
        if(result.equals(RESULT_FAILED)) {
            errMessage = "カメラが起動できませんでした。";
        }
        // The call text is callback(statusObject,"data"), where both arguments are JSON from Gson
        // and the object holds status and errormsg.
        StringBuilder callbackFunc = new StringBuilder(sCallBack);
        callbackFunc
                .append("(")
                .append(gson.toJson(createStatusHashMap(result, errMessage)))
                .append(",")
                .append(gson.toJson(codeData))
                .append(")");
        sdeCallBackJavaScript(callbackFunc.toString());
        SdeCmnLogTrace.d(TAG, "notifyResult#OUT");
    }

    /**
     * ステータスコードから呼出返却用のJSON相当のハッシュを生成する。<br>
     * {@code status} {@code errormsg}
     * @param status ステータスコード
     *              - status.NG QRコードリーダーが起動失敗
     * @param errorMessage エラーメッセージ
     *
     * @return JSON相当のハッシュ
     */
    private HashMap<String, String> createStatusHashMap(String status, String errorMessage) {

        final HashMap<String, String> statusMap = new HashMap<>();
        statusMap.put(KEY_RESULT_STATUS, status);
        statusMap.put(KEY_RESULT_ERRMESSAGE, errorMessage);
        return statusMap;
    }

    /**
     * 非同期でのQrコードリーダーからの結果を受け取るレシーバー
     *
     */
    public class QRCodeReaderResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            SdeCmnLogTrace.d(TAG, "QRCodeReaderResultReceiver:onReceive#IN");

            // Ignores null intents and other actions. Unregistering before notifying means each
            // registered receiver answers at most once.
            if (intent != null && QRCodeReader.ACTION_QRCODE_READER_RESULT.equals(intent.getAction())) {

                // ブロードキャストレシーバーのアンレジスト
                if (sReceiver != null) {
                    context.unregisterReceiver(sReceiver);
                    sReceiver = null;
                }

                String result = intent.getStringExtra("result");
                String data = intent.getStringExtra("data");

                notifyResult(result, data);
            }

            SdeCmnLogTrace.d(TAG, "QRCodeReaderResultReceiver:onReceive#OUT");
        }
    }
}
