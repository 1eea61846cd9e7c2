/*
 * Bridges a script-facing signature call to a signature-capture activity and reports back through
 * a named script callback. signature reads and checks size, colour and pen parameters in a fixed
 * order, stops at the first bad one and reports it through notifyResult. When all of them pass, it
 * registers a result receiver and starts SdeSignatureDialogActivity with pixel-scaled extras. The
 * receiver later takes the result and data maps from the matching broadcast and hands them to
 * notifyResult, which turns them into a call to the callback with JSON arguments. The static
 * callback name and receiver tie a later broadcast to the most recent call.
 */
package com.zenlabex.jp.sde4sd.commons.signaturedialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class SdeSignatureDialog extends SdeCmnIFBase {

    private static final String LOG_TAG                 = "SdeSignatureDialog";

    /**
     * The colour defaults are six-digit hex strings without "#", the same form isColor accepts;
     * the pen thickness is in dp and is scaled to pixels at launch.
     */
    private static final String BACKGROUND_COLOR_DEFAULT = "ffffff";
    private static final String PEN_COLOR_DEFAULT = "000000";
    private static final int PEN_THICKNESS_DEFAULT = 2;

    public static final String ACTION_SIGNATURE_DIALOG_RESULT = "com.zenlabex.jp.sde4sd.commons.signature.SdeSignatureDialogActivity.ACTION_SIGNATURE_DIALOG_RESULT";

    /**
     * Listened for alongside the result action, so that when this broadcast arrives the receiver
     * unregisters itself without reporting anything.
     */
    private static final String ACTION_ALL_END = "com.zenlabex.jp.sbrowser4android.all_end";

    public static final String RESULT_FAILED  = "status.NG";

    /**
     * Static, so they outlive this instance until the receiver handles a broadcast. Each call to
     * signature replaces the callback, and each call whose parameters pass replaces the receiver.
     */
    private static   String                   sCallBack;
    private static   SignatureDialogResultReceiver  sReceiver;
    private IntentFilter mIntentFilter;

    /**
     * Number: an optional leading minus, then digits only, so "-5" passes while "+5", "5.0" and "
     * 5" fail. Colour: exactly six hex digits, so "FF8800" passes while "#FF8800" and "F80" fail.
     */
    private static final Pattern patternNumber = Pattern.compile("\\A[-]?[0-9]+\\z");
    private static final Pattern patternColor = Pattern.compile("\\A[0-9A-Fa-f]{6}\\z");


    public boolean signature(SdeCmnIFParam param) {

        SdeSignatureDialogLog.d(LOG_TAG, "signature#IN");

        boolean ret = true;

        Context appContext = sdeGetContext();

        // Read before validation, so the failure reports below already go to this call's callback;
        // a missing callback is null, and notifyResult then sends nothing.
        sCallBack = param.getStringParam("callback");

        Point dispSize = new Point();

        Activity activity = (Activity) sdeGetContext();
        // The content view's size, not the whole screen, bounds the dialog; width and height
        // default to two thirds of it.
        ViewGroup mainView= activity.getWindow().getDecorView().findViewById(android.R.id.content);
        dispSize.x = mainView.getWidth();
        dispSize.y = mainView.getHeight();

        int paramWidth  = dispSize.x * 2 / 3;
        int paramHeight = dispSize.y * 2 / 3;

        String tmpParam = param.getStringParam("width");
        SdeSignatureDialogLog.d(LOG_TAG,"width=" +  tmpParam);
        if(tmpParam != null) {
            if(isNumber(tmpParam)) {
                // Example with a 1080x1920 content area at density 3: "200" becomes 600 px and
                // stays, "300" becomes 900 px and is cut to 720, and "0" or "-5" end below 1 and
                // fail. The cap is applied after the dp-to-pixel scaling, so it is two thirds of
                // the pixels.
                paramWidth = Integer.parseInt(tmpParam);
                paramWidth = scaleDipForPixel(paramWidth, appContext);
                if(paramWidth >= ((dispSize.x * 2) / 3)){
                    paramWidth = (dispSize.x * 2 )/ 3;
                }
                if(paramWidth < 1) {
                    notifyResult(getStatusHashMap(RESULT_FAILED, sdeGetContext().getResources().getString(R.string.result_msg_invalid_width)),
                            getDataHashMap("", 0, 0));
                    ret = false;
                }
            }else{
                notifyResult(getStatusHashMap(RESULT_FAILED, sdeGetContext().getResources().getString(R.string.result_msg_invalid_width)),
                        getDataHashMap("", 0, 0));
                ret = false;
            }
        }

        tmpParam = param.getStringParam("height");
        SdeSignatureDialogLog.d(LOG_TAG,"height=" +  tmpParam);
        // Each later check also tests ret, so once one parameter has failed the rest are skipped
        // and only the first failure is reported.
        if(tmpParam != null && ret) {
            if(isNumber(tmpParam)) {
                paramHeight = Integer.parseInt(tmpParam);
                paramHeight = scaleDipForPixel(paramHeight, appContext);
                if(paramHeight >= ((dispSize.y * 2) / 3)){
                    paramHeight = (dispSize.y * 2) / 3;
                }
                if(paramHeight < 1){
                    notifyResult(getStatusHashMap(RESULT_FAILED, sdeGetContext().getResources().getString(R.string.result_msg_invalid_height)),
                            getDataHashMap("", 0, 0));
                    ret = false;
                }
            }else{
                notifyResult(getStatusHashMap(RESULT_FAILED, sdeGetContext().getResources().getString(R.string.result_msg_invalid_height)),
                        getDataHashMap("", 0, 0));
                ret = false;
            }
        }

        tmpParam = param.getStringParam("strokecolor");
        SdeSignatureDialogLog.d(LOG_TAG,"strokecolor=" +  tmpParam);
        String paramStrokecolor;
        if(tmpParam != null && ret) {
            if(isColor(tmpParam)){
                paramStrokecolor = tmpParam;
            }else{
                notifyResult(getStatusHashMap(RESULT_FAILED, sdeGetContext().getResources().getString(R.string.result_msg_invalid_strokecolor)),
                        getDataHashMap("", 0, 0));
                // Java's definite-assignment rule needs a value on this path too; with ret false
                // the dialog is never started, so the value goes unused.
                paramStrokecolor = PEN_COLOR_DEFAULT;
                ret = false;
            }
        }else{
            paramStrokecolor = PEN_COLOR_DEFAULT;
        }

        tmpParam = param.getStringParam("strokewidth");
        SdeSignatureDialogLog.d(LOG_TAG,"strokewidth=" +  tmpParam);
        int paramStrokewidth = PEN_THICKNESS_DEFAULT;
        if(tmpParam != null && ret) {
            if(isNumber(tmpParam)) {
                paramStrokewidth = Integer.parseInt(tmpParam);
                // Stroke width has no upper bound; it is scaled to pixels only when it is put into
                // the intent.
                if(paramStrokewidth < 1) {
                    notifyResult(getStatusHashMap(RESULT_FAILED, sdeGetContext().getResources().getString(R.string.result_msg_invalid_strokewidth)),
                            getDataHashMap("", 0, 0));
                    ret = false;
                }
            }else{
                notifyResult(getStatusHashMap(RESULT_FAILED, sdeGetContext().getResources().getString(R.string.result_msg_invalid_strokewidth)),
                        getDataHashMap("", 0, 0));
                paramStrokewidth = PEN_THICKNESS_DEFAULT;
                ret = false;
            }
        }

        tmpParam = param.getStringParam("bgcolor");
        SdeSignatureDialogLog.d(LOG_TAG,"bgcolor=" +  tmpParam);
        String paramBgcolor;
        if(tmpParam != null && ret) {
            if(isColor(tmpParam)) {
                paramBgcolor = tmpParam;
            }else{
                notifyResult(getStatusHashMap(RESULT_FAILED, sdeGetContext().getResources().getString(R.string.result_msg_invalid_backgroundcolor)),
                        getDataHashMap("", 0, 0));
                paramBgcolor = BACKGROUND_COLOR_DEFAULT;
                ret = false;
            }
        }else{
            paramBgcolor = BACKGROUND_COLOR_DEFAULT;
        }

        if(ret) {
            // A receiver still waiting from an earlier call is unregistered before it is replaced,
            // so only one receiver relays each result.
            if(sReceiver != null){
                appContext.unregisterReceiver(sReceiver);
            }
            sReceiver = new SignatureDialogResultReceiver();

            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(ACTION_SIGNATURE_DIALOG_RESULT);
            mIntentFilter.addAction(ACTION_ALL_END);
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it; older versions register it without that flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(sReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(sReceiver, mIntentFilter);
            }

            int toolbarWidth  = 250;
            int toolbarHeight = 40;
            int dialogMargin = 3;
            // Example at density 3: the margin is 9 px and the toolbar 750 x 120 px. For a
            // 1080x1920 area the limits below are 1062 px wide and 1782 px high, so the 720x1280
            // default passes unchanged.
            dialogMargin = scaleDipForPixel(dialogMargin, appContext);
            toolbarWidth = scaleDipForPixel(toolbarWidth, appContext);
            toolbarHeight = scaleDipForPixel(toolbarHeight, appContext);
            // Keep the dialog (with its toolbar and margins) inside the content area
            if(paramWidth > (dispSize.x - dialogMargin * 2) ){
		        paramWidth = dispSize.x - dialogMargin * 2;
            }
            if(paramHeight > (dispSize.y - toolbarHeight - dialogMargin * 2)) {
                paramHeight = dispSize.y - toolbarHeight - dialogMargin * 2;

            }
            // When the content area is shorter than the toolbar plus margins, the limit above is
            // negative: a 100 px area gives 100 - 120 - 18 = -38, which is then raised to 1.
            if(paramHeight < 1){
                paramHeight = 1;
            }

            Intent intent = new Intent(appContext, SdeSignatureDialogActivity.class);
            intent.putExtra("width", paramWidth);
            intent.putExtra("height", paramHeight );
            intent.putExtra("strokecolor", paramStrokecolor);
            // Only stroke width is scaled here; width and height were converted during validation,
            // and the colours go as strings.
            intent.putExtra("strokewidth", scaleDipForPixel(paramStrokewidth, appContext));
            intent.putExtra("bgcolor", paramBgcolor);
            intent.putExtra("toolbarWidth", toolbarWidth);
            intent.putExtra("toolbarHeight", toolbarHeight);
            intent.putExtra("dialogMargin", dialogMargin);
            // Passes, under the key "result", the same action string the receiver above was
            // registered for.
            intent.putExtra("result", ACTION_SIGNATURE_DIALOG_RESULT);
            // setFlags replaces any flags already on the intent, leaving
            // FLAG_ACTIVITY_MULTIPLE_TASK alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            appContext.startActivity(intent);
        }

        SdeSignatureDialogLog.d(LOG_TAG, "signature#OUT");

        // True means the dialog was launched; false means a parameter failed and was already
        // reported to the callback, if one was given.
        return ret;
    }

    private void notifyResult(HashMap<String, String> resultMap, HashMap<String, Object> dataMap){
        SdeSignatureDialogLog.d(LOG_TAG, "notifyResult#IN (" + resultMap.toString() +  "," + dataMap.toString() + ")");
        // Without a callback nothing is sent, so both failures and results are dropped silently.
        if(sCallBack != null) {
            String status = resultMap.get("status");
            Gson gson = new Gson();
            String sbufCBack = null;

            // The result is a script call: with callback "onSign", a failure gives
            // onSign({"status":"status.NG","errormsg":"..."}), and a success with data adds a
            // second JSON object holding image, width and height. Key order follows HashMap
            // iteration, not insertion.
            if(!status.equals(RESULT_FAILED)) {
                if(dataMap.size() == 0) {
                    sbufCBack = (sCallBack + "(" + gson.toJson(resultMap) + ")");
                }else{
                    sbufCBack = (sCallBack + "(" + gson.toJson(resultMap) + "," + gson.toJson(dataMap) + ")");
                }
            } else {
                // On failure the caller's data map is emptied in place and left out of the call.
                dataMap.clear();
                sbufCBack = (sCallBack + "(" + gson.toJson(resultMap) + ")");
            }

            sdeCallBackJavaScript(sbufCBack);
        }

        SdeSignatureDialogLog.d(LOG_TAG, "notifyResult#OUT");
    }

    private int scaleDipForPixel(int dip, Context context) {
        SdeSignatureDialogLog.d(LOG_TAG, "scaleDipForPixel#IN");

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // The product is truncated toward zero: 2 dp at density 2.625 gives 5.25, so 5 px.
        int ret = (int)(dip * dm.density);

        SdeSignatureDialogLog.d(LOG_TAG, "scaleDipForPixel#OUT");

        return ret;
    }

    private boolean isNumber(String number){
        SdeSignatureDialogLog.d(LOG_TAG, "isNumber#IN");

        boolean ret = false;
        Matcher matcher = patternNumber.matcher(number);
        // With \A and \z anchors, find succeeds only when the whole string matches. Digits past
        // the int range are no number either, since the callers parse it as an int.
        if (matcher.find() == true) {
            // The regex runs first, so inputs such as "1e3" or " 12" never reach parseInt.
            try {
                Integer.parseInt(number);
                ret = true;
            } catch (NumberFormatException e) {
                ret = false;
            }
        }

        SdeSignatureDialogLog.d(LOG_TAG, "isNumber#OUT");

        return ret;
    }

    private boolean isColor(String color){
        SdeSignatureDialogLog.d(LOG_TAG, "isColor#IN");

        boolean ret = false;
        Matcher matcher = patternColor.matcher(color);
        if (matcher.find() == true) {
            ret = true;
        }

        SdeSignatureDialogLog.d(LOG_TAG, "isColor#OUT");

        return ret;
    }

    /**
     * Treats Java null, the script-side strings "null" and "undefined", and the empty string as
     * absent.
     */
    private boolean isNullParamValue(String value){
        SdeSignatureDialogLog.d(LOG_TAG, "isNullParamValue#IN");

        boolean ret = false;
        if((null == value) ||
                ("null".equals(value))  ||
                ("undefined".equals(value)) ||
                ("".equals(value)))
        {
            ret = true;
        }

        SdeSignatureDialogLog.d(LOG_TAG, "isNullParamValue#OUT");

        return ret;

    }

    /**
     * The keys "status" and "errormsg" form the first callback argument; notifyResult reads
     * "status" to choose the call's format.
     */
    private HashMap<String, String> getStatusHashMap(String status, String errMsg) {
        SdeSignatureDialogLog.d(LOG_TAG, "getStatusHashMap#IN");

        HashMap<String, String> result = new HashMap<>();
        result.put("status", status);
        result.put("errormsg", errMsg);

        SdeSignatureDialogLog.d(LOG_TAG, "getStatusHashMap#OUT");

        return result;
    }

    /**
     * Failure reports pass "" and 0, 0, and notifyResult discards this map whenever the status is
     * RESULT_FAILED.
     */
    private HashMap<String, Object> getDataHashMap(String image, int width, int height){
        SdeSignatureDialogLog.d(LOG_TAG, "getDataHashMap#IN");

        HashMap<String, Object> data = new HashMap<>();
        data.put("image", image);
        data.put("width", width);
        data.put("height", height);

        SdeSignatureDialogLog.d(LOG_TAG, "getDataHashMap#OUT");

        return data;
    }

    /**
     * An inner class, so each receiver holds the SdeSignatureDialog that created it and reports
     * through that instance's notifyResult, using whatever callback name the static field holds at
     * that moment.
     */
    public class SignatureDialogResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            SdeSignatureDialogLog.d(LOG_TAG, "SignatureDialogResultReceiver:onReceive#IN");
            if (intent != null) {
                String sAction = intent.getAction();
                if (ACTION_SIGNATURE_DIALOG_RESULT.equals(sAction)) {

                    // Unregistering before reporting means one registration relays one result; a
                    // second result broadcast finds no receiver until signature registers a new
                    // one.
                    if(sReceiver != null){
                        context.unregisterReceiver(sReceiver);
                        sReceiver = null;
                    }

                    @SuppressWarnings("unchecked")
                    HashMap<String,String> hashMapResult = (HashMap<String, String>) intent.getSerializableExtra("result");
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> hashMapData = (HashMap<String, Object>) intent.getSerializableExtra("data");
                    notifyResult(hashMapResult, hashMapData);
                } else if (ACTION_ALL_END.equals(sAction)) {

                    // The end-of-all broadcast only removes the receiver; no callback is made.
                    if(sReceiver != null){
                        context.unregisterReceiver(sReceiver);
                        sReceiver = null;
                    }
                }
            }
            SdeSignatureDialogLog.d(LOG_TAG, "SignatureDialogResultReceiver:onReceive#OUT");
        }
    }
}
