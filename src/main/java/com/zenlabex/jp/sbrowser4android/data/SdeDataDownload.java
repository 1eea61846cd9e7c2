package com.zenlabex.jp.sbrowser4android.data;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnErrorManager;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.offline.SdeOfflineFileManager;
import com.zenlabex.jp.sbrowser4android.offline.SdeOfflineModeRetention;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

/**
* This class depends on the "Android OS", stores downloaded object data.
*/
public class SdeDataDownload extends SdeDataCommon {
    private static final String TAG = "SdeDataDownload";

    private static final String SCHEME_FILE = "file";
    /**
     * Holds one byte array per handled URI. Local lookups add to it at once, and network downloads
     * add to it later through saveData, in the order saveData is called.
     */
    private final ArrayList<byte[]> dataArray = new ArrayList<byte[]>();

    private static final int DOWNLOAD_DATA_THREAD_SLEEP = 100;
    /**
     * Counts downloads that have started but not yet reached saveData. getDataWait polls this
     * count.
     */
    private volatile int waitCount = 0;
    /**
     * Guards the waitCount changes and every change of dataArray.
     */
    private Object lock = new Object();

    private SdeUiWidgetWebView widget = null;

    /**
    * Constructor creates an instance of this class.<br>
    */
    private SdeDataDownload() {
        SdeCmnLogTrace.d(TAG,"SdeDataDownload#IN");
        SdeCmnLogTrace.d(TAG,"SdeDataDownload#OUT");
    }

    protected SdeDataDownload(String name) {
        this();
        SdeCmnLogTrace.d(TAG,"SdeDataDownload#IN name="+name);
        dataName = name;
        SdeCmnLogTrace.d(TAG,"SdeDataDownload#OUT");
    }

    /**
    * Call the function defined by the inherited source.
    *
    * @param  widget	WebView widget
    * @param  subPath	Action function to process
    * @param  param	Parameter
    * @return		True = success<br>
    *			False = failure
    */
    @Override
    protected boolean callFunc(SdeUiWidgetWebView widget, String subPath, HashMap<String,String> param) {
        SdeCmnLogTrace.d(TAG,"callFunc#IN path="+subPath);
        if ((widget == null) ||(subPath == null) ||(param == null)) {
            SdeCmnLogTrace.w(TAG,"callFunc# param is null");
            SdeCmnLogTrace.d(TAG,"callFunc#OUT");
            return false;
        }
        // Kept for getContentsFromLocal, which passes it to SdeOfflineFileManager.
        this.widget = widget;
        // The sub path is matched ignoring case. A missing "url" parameter reaches setData or
        // appendData as null and returns false.
        if (subPath.equalsIgnoreCase("set")) {
            SdeCmnLogTrace.d(TAG,"callFunc#OUT request set");
            return setData(param.get("url"));
        } else if (subPath.equalsIgnoreCase("append")) {
            SdeCmnLogTrace.d(TAG,"callFunc#OUT request append");
            return appendData(param.get("url"));
        } else {
            SdeCmnLogTrace.w(TAG,"callFunc# URI path illegal");
            SdeCmnLogTrace.d(TAG,"callFunc#OUT");
            return false;
        }
    }

    /**
    * Discard this object instance.<br>
    */
    @Override
    protected boolean destroy() {
        SdeCmnLogTrace.d(TAG,"destroy#IN");
        SdeCmnLogTrace.d(TAG,"destroy#OUT");
        return true;
    }

    /**
    * Stores the download data. This method removes all existing data, update data.<br>
    * 
    * @param  uri	URI to download object data
    * @return		True = success<br>
    *			False = failure
    */
    protected boolean setData(String uri) {
        SdeCmnLogTrace.d(TAG,"setData#IN url="+uri);
        if (uri == null) {
            SdeCmnLogTrace.w(TAG,"setData# param is null");
            SdeCmnLogTrace.d(TAG,"setData#OUT");
            return false;
        }
        // Only the collected data is cleared. waitCount is untouched, and downloads already
        // started still add to the list when they finish.
        synchronized(lock) {
            dataArray.clear();
        }

        SdeCmnLogTrace.d(TAG,"setData#OUT");
        return appendData(uri);
    }

    /**
    * Additional data to be downloaded. This method adds the update data.<br>
    * 
    * @param  uri	URI to download object data
    * @return		True = success<br>
    *			False = failure
    */
    protected boolean appendData(String uri) {
        SdeCmnLogTrace.d(TAG,"appendData#IN url="+uri);
        if (uri == null) {
            SdeCmnLogTrace.w(TAG,"appendData# param is null");
            SdeCmnLogTrace.d(TAG,"appendData#OUT");
            return false;
        }
        // When offline, every URI is served from the offline store whatever its scheme. When
        // online, file URIs are read locally and all others are downloaded.
        if (!SdeOfflineModeRetention.isOnline()) { //need not to differential scheme
            return getDataFromLocal(dataName, uri);
        } else {
            URI downloadUri = null;
            try {
                downloadUri = new URI(uri);
                String scheme = downloadUri.getScheme();
                // A URI with no scheme, such as a relative one, goes on to the network download.
                if (scheme != null) {
                    if (0 == SCHEME_FILE.compareToIgnoreCase(scheme)) {
                        return getContentsFromLocal(dataName, uri);
                    }
                }
            } catch (Exception e) {
                // A URI that cannot be parsed is reported as error 15/999999, and nothing is added
                // to dataArray.
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("url", uri);
                SdeCmnErrorManager.handleError(15, 999999, param);
                SdeCmnLogTrace.e(TAG,"appendData#OUT Create URI failed" + e.getMessage());
                return false;
            }
        }

        SdeDataDownloadDelegate task = new SdeDataDownloadDelegate();
        if (!task.init(uri, this)) {
            //error
            SdeCmnLogTrace.w(TAG,"appendData# SdeDataDownloadDelegate init error");
            SdeCmnLogTrace.d(TAG,"appendData#OUT");
            // A failed init returns before waitCount is raised, so getDataWait does not wait for
            // it.
            return false;
        }
        // The count is raised before sendExecute. A fast completion therefore cannot decrement
        // first and let getDataWait see zero early.
        synchronized(lock) {
            waitCount++;
            SdeCmnLogTrace.d(TAG,"appendData# waitCount increase to="+waitCount);
        }
        task.sendExecute();

        SdeCmnLogTrace.d(TAG,"appendData#OUT");
        return true;
    }
    
    /**
    * Get all the data. Wait until the waitCount is 0.<br>
    * 
    * @return	ArrayList of cashed object data
    */
    protected ArrayList<byte[]> getDataWait() {
        SdeCmnLogTrace.d(TAG,"getDataWait#IN");
        // Blocks the caller, checking every 100 ms with no time limit, until each started download
        // has called saveData.
        while (waitCount > 0) {
            try {
                Thread.sleep(DOWNLOAD_DATA_THREAD_SLEEP, 0);
            } catch (InterruptedException e) {
                SdeCmnLogTrace.e(TAG, "getDataWait# exception=",e);
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("exceptionMsg", e.getMessage());
                SdeCmnErrorManager.handleError(15, 21, param);
                SdeCmnLogTrace.e(TAG,"appendData#OUT Create URI failed" + e.getMessage());
                // Restores the interrupt flag for the caller. The list returned may then be
                // missing downloads still in flight.
                Thread.currentThread().interrupt();
                break;
            }
        }
        SdeCmnLogTrace.d(TAG,"getDataWait#OUT");
        return dataArray;
    }    

    /**
    * Get all the data.<br>
    * 
    * @return	ArrayList of cashed object data
    */
    protected ArrayList<byte[]> getData() {
        SdeCmnLogTrace.d(TAG,"getData#IN");

        SdeCmnLogTrace.d(TAG,"getData#OUT");
        // Returns at once without waiting for pending downloads.
        return dataArray;
    }
    
    /**
    * Additional new Data.<br>
    *
    * @param data	Data
    * @return		True = success<br>
    *			False = failure
    */
    protected boolean saveData(byte[] data) {
        SdeCmnLogTrace.d(TAG,"saveData#IN");
        if (data == null) {
            SdeCmnLogTrace.d(TAG,"saveData# data is null");
            // A null result is stored as an empty array, so the download still adds an entry and
            // still lowers waitCount.
            data = new byte[0];
        }
        
        synchronized(lock) {
            dataArray.add(data);
            waitCount--;
            SdeCmnLogTrace.d(TAG,"saveData# waitCount decrease to="+waitCount);
        }
        SdeCmnLogTrace.d(TAG,"saveData#OUT");
        return true;
    }

    /**
    * Get the data from local storage.<br>
    *
    * @return		True = success<br>
    *			False = failure
    */
    private boolean getDataFromLocal(String name, String uri) {
        SdeCmnLogTrace.d(TAG,"getDataFromLocal#IN");
        boolean result = false;
        byte[] retdata = SdeOfflineFileManager.getInstance().getDownloadData(name, uri);
        synchronized(lock) {
            if (retdata == null) {
                // No data obtained, save an empty entry
                dataArray.add(new byte[0]);
            } else {
                dataArray.add(retdata);
                result = true;
            }
        }
        SdeCmnLogTrace.d(TAG,"getDataFromLocal#OUT " + String.valueOf(result).toUpperCase());
        return result;
    }

    private boolean getContentsFromLocal(String name, String uri) {
        SdeCmnLogTrace.d(TAG,"getContentsFromLocal#IN");
        boolean result = false;
        byte[] retdata = SdeOfflineFileManager.getInstance(widget).getLocalContentsFromNative(name, uri);
        synchronized(lock) {
            if (retdata == null) {
                // No data obtained, save an empty entry
                dataArray.add(new byte[0]);
            } else {
                dataArray.add(retdata);
                result = true;
            }
        }
        SdeCmnLogTrace.d(TAG,"getContentsFromLocal#OUT " + String.valueOf(result).toUpperCase());
        return result;
    }
}
