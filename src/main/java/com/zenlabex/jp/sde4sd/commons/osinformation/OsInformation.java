/*
 * Collects the OS version, device model and display measurements, and returns them to a script
 * callback as JSON. The callback name arrives in the parameters and is stored in a static field
 * that notifyResult reads, so getOsInformation sets it before notifyResult runs. When no callback
 * is given, nothing is measured and false is returned. On API 30 and later, the size comes from
 * the activity's current window bounds; earlier versions read the default display's real size.
 */
package com.zenlabex.jp.sde4sd.commons.osinformation;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.google.gson.Gson;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * OS情報(OS名、バージョン、端末名称、ディスプレイサイズ、ディスプレイサイズ(DPI値)、ディスプレイのピクセル密度)が取得できます。
 * <p>
 * サポートしている機能
 * <ul>
 * <li>getOsInformation 
 * </ul>
 */

public class OsInformation extends SdeCmnIFBase {

  private static final String TAG = "OsInformation";
                                                                      
  private static String sCallBack;
	
  public boolean getOsInformation(SdeCmnIFParam param) {
	SdeCmnLogTrace.d(TAG, "getOsInformation in");
    boolean ret = false;
    
    // This static field is shared with notifyResult, and each call replaces the value left by the
    // previous one.
    sCallBack = param.getStringParam("callback");
    if (sCallBack != null) {

      // 表示単位
      float display_width  = 0f; // 横ピクセル
      float display_height = 0f; // 縦ピクセル
      float xdpi = 0.0f; // DUT のディスプレイの 1 インチあたりの X 軸ドット数
      float ydpi = 0.0f; // DUT のディスプレイの 1 インチあたりの Y 軸ドット数
      float density = 0.0f; // DUT のディスプレイの論理密度係数 (ppi=density × 160)

      // OSバージョン
      String os_ver = Build.VERSION.RELEASE;

      // ディスプレイ情報
	  WindowManager windowManager = this.sdeGetContext().getSystemService(WindowManager.class);
	  
      // API30以降はWindowMetricsからサイズを取得する
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
		    DisplayMetrics displayMetrics = this.sdeGetContext().getResources().getDisplayMetrics();
		    // The cast requires the context to be an Activity. The bounds give the pixel size of
		    // the current window area, while density and dpi come from the resource metrics.
		    WindowMetrics windowMetrics =  ((Activity)this.sdeGetContext()).getWindowManager().getCurrentWindowMetrics();
		    display_width = windowMetrics.getBounds().width();
		    display_height = windowMetrics.getBounds().height();
		    xdpi = displayMetrics.xdpi;
		    ydpi = displayMetrics.ydpi;
		    density = displayMetrics.density;
		} else {
        	// On the older path, getRealSize reports the full physical resolution without
        	// subtracting system decorations, and getMetrics supplies only the dpi and density
        	// values.
        	Display display = windowManager.getDefaultDisplay();
		    DisplayMetrics displayMetrics = new DisplayMetrics();

		    display.getMetrics(displayMetrics);
		    xdpi = displayMetrics.xdpi;
		    ydpi = displayMetrics.ydpi;
		    density = displayMetrics.density;

		    Point realSize = new Point();
		    display.getRealSize(realSize);
		    display_width = realSize.x;
		    display_height = realSize.y;
      }

      // JSON生成
      OsInformationJson osInformationData = new OsInformationJson(
          "Android",
          os_ver,
          Build.MODEL,
          display_width,
          display_height,
          xdpi,
          ydpi,
          density
      );

      // Gson names the JSON keys after OsInformationJson's fields (os_info, os_ver, model,
      // display_width and so on), and the floats appear as values such as 1080.0.
      String jsonStr = new Gson().toJson(osInformationData);
      // コールバック呼出
      notifyResult(RESULT_SUCCESS, jsonStr, "");
      ret = true;
    }

    return ret;
  }

  public static final String RESULT_SUCCESS = "status.OK";
  public static final String RESULT_FAILED  = "status.NG";

  private void notifyResult(String status, String jsonStr, String errorMsg) {

    SdeCmnLogTrace.d(TAG, status + " : " + jsonStr);
    if (jsonStr != null) {
      // The generated script has the form cb({'status':'status.OK','errormsg':''},'<json>'). The
      // JSON text travels as a single-quoted string, so the page receives a string, not an object.
      sdeCallBackJavaScript(sCallBack + "({"
          + "'status':'" + status + "',"
          + "'errormsg':'" + errorMsg + "'"
          + "},"
          + "'" + jsonStr + "')");
    } else {
      // The null branch sends only a status object, holding status.NG and a fixed format-error
      // message, with no second argument.
      sdeCallBackJavaScript(sCallBack + "({" + "'status':'" + RESULT_FAILED + "',"
          + "'errormsg':'入力文字列の形式が正しくありません。'" + "})");
    }

    SdeCmnLogTrace.d(TAG, "notifyResult#OUT");
  }

}
