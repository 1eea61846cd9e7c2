package com.zenlabex.jp.sbrowser4android.data;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;

import java.util.Calendar;

/**
 * This class depends on the "Android OS", stores the application data.<br>
 */
public class SdeDataApplication extends Application implements LifecycleObserver {
    /**
     * Holds the SQLite encryption password preferences. It is null until
     * setSqlitePasswordPreference is called.
     */
    private final String TAG = "SdeDataApplication";
    private static Context sContext;
    private static SdeCameraImageData _imageData;
    private Bitmap _browserCaptureData;
    private SdeCmnSecurityProfileParser mSecurityProfileParser = null;
    private SharedPreferences sqlitePasswordPreference = null;
    private Calendar offTime = null;

    /**
     * Acquisition process of SQLite data encryption password.<br>
     *  
     * @return					SharedPreferences object 
     */

    public SharedPreferences getSqlitePasswordPreference(){
        return sqlitePasswordPreference;
    }

    /**
     * Save SQLite data encryption password.<br>
     *  
     * @param sqlitePasswordPreference	SharedPreferences object 
     */

    public void setSqlitePasswordPreference(SharedPreferences sqlitePasswordPreference){
        this.sqlitePasswordPreference = sqlitePasswordPreference;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, after super.attachBaseContext and before onCreate, so
        // classes in secondary dex files can be loaded before application code uses them.
        MultiDex.install(this);
    }

    /**
     * Resource creation processing of this class.<br>
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line has run.
        sContext = this;
        // ProcessLifecycleOwner sends ON_START and ON_STOP for the whole process, not for each
        // activity, so the timeout below covers the app as a whole going to the background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        SdeCmnLogTrace.d(TAG,"onMoveToForeground#IN");
        // The timeout check runs only once a Security Profile parser has been set. Without one,
        // offTime is not cleared here, and the next ON_STOP overwrites it.
        if (mSecurityProfileParser != null) {
            if (offTime != null) {
                Calendar rightnow = Calendar.getInstance();
                int timeoutValue = mSecurityProfileParser.getScreenoff_timeout();
                SdeCmnLogTrace.d(TAG,"timeoutValue :"+String.valueOf(timeoutValue*60*1000)+"ms");
                SdeCmnLogTrace.d(TAG,"elapsed time :"+String.valueOf(rightnow.getTimeInMillis()-offTime.getTimeInMillis())+"ms");
                // The profile timeout is in minutes, and a value of 0 or less disables it. With 5,
                // the limit is 300000 ms, and ending the app needs more than that, strictly, in
                // the background.
                if ((timeoutValue > 0) &&
                        ((rightnow.getTimeInMillis()-offTime.getTimeInMillis())>(timeoutValue*60*1000))) {
                    // Sbrowser4AndroidFinish is sent to myself
                    Intent spintent = new Intent("com.zenlabex.jp.sbrowser4android.all_end");
                    // From API 33 on, the all_end broadcast is limited to this package's
                    // receivers. On older releases it is sent without a package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        spintent.setPackage(this.getApplicationContext().getPackageName());
                    }
                    this.getApplicationContext().sendBroadcast(spintent);
                    // sendBroadcast queues delivery and returns, so this reason is already set
                    // when receivers dispatched on the main thread run.
                    SdeCntlActivity.reason_ = SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_SCREENOFF_TIMEOUT;
                    SdeCmnLogTrace.d(TAG,"onMoveToForeground#OUT");
                }
            }
            // Clearing offTime stops a later ON_START without a new ON_STOP from measuring against
            // the old time.
            offTime = null;
        }
        SdeCmnLogTrace.d(TAG,"onMoveToForeground#OUT");
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        SdeCmnLogTrace.d(TAG,"onMoveToBackground#IN");
        // The newest ON_STOP time replaces any earlier one, so elapsed time counts from the latest
        // move to the background.
        offTime = Calendar.getInstance();
        SdeCmnLogTrace.d(TAG,"onMoveToBackground#OUT");
    }

    /**
     * Resource discard processing of this class.<br>
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Save the Security Profile parser obtained.<br>
     * 
     * @param mSecurityProfileParser	Security Profile parser obtained
     */
    public void setSecurityProfileParser(SdeCmnSecurityProfileParser mSecurityProfileParser){
        this.mSecurityProfileParser = mSecurityProfileParser;
    }

    /**
     * Obtained Security Profile parser.<br>
     * 
     * @return	Security Profile parser obtained
     */
    public SdeCmnSecurityProfileParser getSecurityProfileParser(){
        return mSecurityProfileParser;
    }

    /**
     * Process to get Context.<br>
     * 
     * @return	Context return value
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Save captured data.<br>
     * 
     * @param imageData	Captured data
     */
    public static void setImageData(SdeCameraImageData imageData) {
        // Static, so the captured image is shared across the process and outlives any one
        // activity.
        _imageData = imageData;
    }

    /**
     * Obtain the captured data.<br>
     * 
     * @return	Captured data
     */
    public static SdeCameraImageData getImageData() {
        return _imageData;
    }

    /**
     * Deleting the captured data<br>
     */
    public static void clearImageData() {
        _imageData = null;
    }

    /**
     * Save the browser to take screenshots.<br>
     * 
     * @param data	Browser screenshot data
     */
    public void setbrowserCaptureData(Bitmap data) {
        _browserCaptureData = data;
    }

    /**
     * Get browser screenshot data.<br>
     * 
     * @return	Browser screenshot data
     */
    public Bitmap getbrowserCaptureData() {
        return _browserCaptureData;
    }

    /**
     * Delete browser screenshot data.<br>
     */
    public void clearbrowserCaptureData() {
        // recycle() frees the pixel memory, so a Bitmap handed out earlier by
        // getbrowserCaptureData must not be drawn after this.
        _browserCaptureData.recycle();
        _browserCaptureData = null;
    }
}
