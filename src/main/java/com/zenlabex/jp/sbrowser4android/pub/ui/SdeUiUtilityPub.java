package com.zenlabex.jp.sbrowser4android.pub.ui;

import android.content.Context;
import android.webkit.WebSettings;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * [Public API] Util Class
 */
public class SdeUiUtilityPub {
    
    /** TAG */
    private final static String TAG = "SdeUiUtilityPub";
    
    /** fixed status bar height */
    private static final int STATUS_BAR_HEIGHT = 48;

    /** for HIGH DPI display */
    private static final int STATUS_BAR_HEIGHT_HIGH_DPI = 38;

    /** for MEDIUM DPI display */
    private static final int STATUS_BAR_HEIGHT_MEDIUM_DPI = 25;

    /** for LOW DPI display */
    private static final int STATUS_BAR_HEIGHT_LOW_DPI = 19;
    
    
    /**
     * getDisplayWidth
     * 
     * @param   context     Context
     * @return  ambient width
     */
    public static int getDisplayWidth(Context context) {
        SdeCmnLogTrace.d(TAG, "getDisplayWidth#IN");
        int width = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        SdeCmnLogTrace.d(TAG, "getDisplayWidth#OUT Width:" + width);
        return width;
    }
    
    
    /**
     * getDisplayHeight
     * 
     * @param   context     Context
     * @return  ambient height
     */
    public static int getDisplayHeight(Context context) {
        SdeCmnLogTrace.d(TAG, "getDisplayHeight#IN");
        int height = context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        SdeCmnLogTrace.d(TAG, "getDisplayHeight#OUT Height:" + height);
        return height;
    }
    
    
    /**
     * getAvailableScreenWidth
     * 
     * @param   context         Context
     * @param   orientation     int
     * @return  available width
     */
    public static int getAvailableScreenWidth(Context context, int orientation) {
        SdeCmnLogTrace.d(TAG, "getAvailableScreenWidth#IN Orientation:" + orientation);
        
        int configuration = context.getResources().getConfiguration().orientation;
        int width = getDisplayWidth(context);
        if (configuration != orientation) {
            width = getDisplayHeight(context) + getStatusBarHeight(context);
        } 
        

        SdeCmnLogTrace.d(TAG, "getAvailableScreenWidth#OUT Width:" + width);
        return width;
    }
    
    
    /**
     * getAvailableScreenHeight
     * 
     * @param   context         Context
     * @param   orientation     int
     * @return  available height
     */
    public static int getAvailableScreenHeight(Context context, int orientation) {
        SdeCmnLogTrace.d(TAG, "getAvailableScreenHeight#IN Orientation:" + orientation);
        
        int configuration = context.getResources().getConfiguration().orientation;
        int height = getDisplayHeight(context);
        if (configuration != orientation) {
            height = getDisplayWidth(context) - getStatusBarHeight(context);
        } 

        SdeCmnLogTrace.d(TAG, "getAvailableScreenHeight#OUT Height:" + height);
        return height;
    }

	   /**
     * setWebViewOption
     * 
     * @param url        url
     * @param settings   WebSettings
     */
    public static void setWebViewOption(String url, WebSettings settings) {
        SdeCmnLogTrace.d(TAG, "setWebViewOption#IN");
        SdeCmnLogTrace.d(TAG, "setWebViewOption#OUT");
    }
    
    
    
    
    /**
     * getStatusBarHeight
     * 
     * @param context   Context
     * @return  status bar height
     */
    public static int getStatusBarHeight(Context context) {
        SdeCmnLogTrace.d(TAG, "getStatusBarHeight#IN");
        
        int statusBarHeight = STATUS_BAR_HEIGHT;
        
        SdeCmnLogTrace.d(TAG, "getStatusBarHeight#OUT Height:" + statusBarHeight);
        return statusBarHeight;
    }
}
