/*
 * Hosts a WebView widget that pages drive with host, path and query messages: dispatchMessage
 * turns the host into an ID with getHostID and routes the call to parts or device pooling, screen
 * control, data, offline, MDM, config, resource or an extension interface. On both of its return
 * paths it then calls SetNativeReceptionFlg in the page. Results go back to the page as
 * javascript: URLs built by the doJavaScript overloads, and calls aimed at a WebView reach public
 * methods such as seturl by reflection in callFunction. Downloads pass an extension whitelist, and
 * blob: URLs are read by injected script that calls back through the AndroidBlob interface. A link
 * context menu opens links here or in a new tab after whitelist checks, capture redraws a
 * thumbnail bitmap, and initializeWidgetParam must run first because it sets the activity, layout,
 * handler and listeners.
 */
package com.zenlabex.jp.sbrowser4android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFCntIFExt;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnUiAppConfigParser;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnUiSdeConfigParser;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnWhiteList;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;
import com.zenlabex.jp.sbrowser4android.data.SdeDataManager;
import com.zenlabex.jp.sbrowser4android.mdm.SdeMDMAuth;
import com.zenlabex.jp.sbrowser4android.mdm.SdeMDMFile;
import com.zenlabex.jp.sbrowser4android.offline.SdeOfflineFileManager;
import com.zenlabex.jp.sbrowser4android.offline.SdeOfflineModeRetention;
import com.zenlabex.jp.sbrowser4android.offline.SdeOfflineVersionManager;
import com.zenlabex.jp.sbrowser4android.pub.sys.SdeSysResourceInfoPub;
import com.zenlabex.jp.sbrowser4android.sys.SdeSysResourceInfo;
import com.zenlabex.jp.sbrowser4android.ui.cooperation.SdeUiWidgetCooperation;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiDownloadFileView;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiWebView;
import com.zenlabex.jp.sbrowser4android.ui.screen.SdeUiScreenController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 
 * SdeUiWidgetWebView
 * <BR><BR>
 * Functional overview:
 * <BR>- Display WebView.
 *
 */
public class SdeUiWidgetWebView extends SdeUiWebViewWrapper implements DownloadListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, View.OnLongClickListener
{
    private final String TAG = getClass().getSimpleName();
    /**
     * Set by initializeWidgetParam or setmActivity; the dispatch, download, menu and loadUrl code
     * all dereference it, so it must be non-null before messages, downloads or blank loads arrive.
     */
    public SdeCntlTopActivity mActivity = null;
    /**
     * Container whose visibility setvisibility changes together with this view's.
     */
    public RelativeLayout mWidgetLayout = null;
    
    /**
     * Paths for ui.webview and device.barcode messages, compared case-sensitively: create builds
     * and pools an instance, destroy releases a pooled one.
     */
    private final String PATH_CREATE = "create";
    
    private final String PATH_DESTROY = "destroy";
    
    /**
     * Paths that screenAccess handles itself, compared case-sensitively; any other screen path
     * goes to the screen controller.
     */
    private final String PATH_DIALOG = "alertdialog";
    
    private final String PATH_SHOW = "showpageloading";
    
    private final String PATH_HIDE = "hidepageloading";
    
    /**
     * sdk.control path, compared ignoring case as onstartend is.
     */
    private final String PATH_SET_ONLINE = "setonline";
    
    /**
     * Host names that getHostID compares exactly, case included, to pick an ID from SdeUiVarSpec.
     */
    private final String HOST_MDM_AUTH = "mdm.auth";
    
    private final String HOST_MDM_FILE = "mdm.file";
    
    private final String HOST_WEBVIEW = "ui.webview";
    
    private final String HOST_SCREEN = "ui.screen";
    
    private final String HOST_COOPERATION = "ui.cooperation";
    
    private final String HOST_PDFVIEW = "ui.pdfview";
    
    private final String HOST_BARCODE = "device.barcode";
    
    private final String HOST_DOWNLOAD = "data.download";
    
    private final String HOST_HASHTABLE = "data.hashtable";
    
    private final String HOST_CONTROL = "sdk.control";
    
    private final String HOST_OFFLINE_CONFIG = "offline.configfile";
    
    private final String HOST_OFFLINE_FILE = "offline.predownloadcontentsfile";
    
    private final String HOST_OFFLINE_LAYOUT = "offline.layoutfile";
    
    private final String HOST_OFFLINE_VERSION = "offline.filemanager";
    
    private final String HOST_OFFLINE_STORAGE = "offline.contentsfile";
    
    private final String HOST_SYS_RESOURCE = "system.resource";
    
    private final String HOST_LOGAPPENDER = "common.logappender";
    
    /**
     * Message code that the handler built in initializeWidgetParam answers by calling capture,
     * which also drops queued copies of it.
     */
    private static final int MSG_CAPTURE = 42;

    /**
     * Host for config queries answered by ParseConfig; the get... paths below choose which JSON
     * text is returned.
     */
    private final String HOST_CONFIG = "common.config";
    
    private final String PATH_APPPARAM = "getappparam";
    
    private final String PATH_SDENATIVELOGPARAM = "getsdenativelogparam";
    
    private final String PATH_SDEAPPLICATIONLOGPARAM = "getsdeapplicationlogparam";
    
    private final String PATH_SDETIMEOUTPARAM = "getsdetimeoutparam";
    
    private final String PATH_SDEBARCODEPARAM = "getsdebarcodeparam";
    
    private final String PATH_LOG_LOGOUT = "logout";
    
    private final String PATH_LOG_SENDREQUEST = "sendrequest";
    
    private final String PATH_LOG_EXPORTLOG = "exportlog";
    
    private final String PATH_LOG_DELETEFILE = "deletefile";
    
    private final String PATH_ON_START_END = "onstartend";

    /**
     * Page functions called with no arguments: the first after each dispatched message, the second
     * in answer to sdk.control onstartend.
     */
    private final String FUNCTION_SET_NATIVE_RECEPTION_FLG = "sde.smt.local.SetNativeReceptionFlg";
    
    private final String FUNCTION_ON_START_END = "sde.smt.local.OnStartEnd";
    
    /**
     * Maps to ID_ACO in getHostID but has no case of its own in dispatchMessage, so its messages
     * reach doExIF.
     */
    private final String HOST_ACO = "intent.function";
    
    private final String PATH_ACO_START_ACTIVITY = "startactivity";
    
    private final String PATH_ACO_GET_ARGS = "getargs";

    /**
     * Prefix that makes loadUrl run script in the current page; every doJavaScript overload builds
     * on it.
     */
    public static final String URL_PREFIX_JS = "javascript:";
    
    /**
     * MDM file operations; doMDM lowercases the path before comparing, so CHECK matches as well.
     */
    private final String PATH_MDM_FILE_CHECK = "check";
    
    private final String PATH_MDM_FILE_UPDATE = "update";
    
    /**
     * Gates the capture done by updateShouldCaptureThumbnails; initializeWidgetParam sets it true
     * and nothing else in this class changes it.
     */
    private boolean mInForeground;

    /**
     * Paint shared by all instances whose CLEAR transfer mode zeroes the pixels it covers; capture
     * uses it to draw the one-pixel frame.
     */
    private static Paint sAlphaPaint = new Paint();
    
    /**
     * Thumbnail size in pixels, read from the tablet or phone dimension resources; the width also
     * fixes the scale in capture.
     */
    private int mCaptureWidth;
    
    private int mCaptureHeight;
    
    /**
     * Thumbnail bitmap, replaced by updateShouldCaptureThumbnails and drawn into by capture; it is
     * replaced and read under this object's lock.
     */
    private Bitmap mCapture;

    /**
     * Created in initializeWidgetParam; it reacts only to MSG_CAPTURE.
     */
    private Handler mHandler;
    
    /**
     * Kept so onMenuItemClick can tell the two items apart by identity; each newly built menu
     * overwrites them.
     */
    private MenuItem menuOpenItem;

    private MenuItem menuOpenInNewTabItem;

    private SdeUiWidgetWebView mParentWebView = null;

    private static final int CONTEXT_MENU_OPEN = 11;

    private static final int CONTEXT_MENU_OPEN_IN_NEW_TAB = 12;
    
    /**
     * Intent extra key under which onCreateContextMenu stores the link URL and onMenuItemClick
     * reads it back.
     */
    private final String EXTRA_ID_URL = "EXTRA_ID_URL";

    static {
        // Set up once for all instances; CLEAR ignores the colour and gives every covered pixel
        // zero.
        sAlphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        sAlphaPaint.setColor(android.graphics.Color.TRANSPARENT);
    }
    
    /**
     * This method is
     * <BR>- constructor for Parsing XML Layout Definition.
     * <BR><BR>
     * @param context Current context
     * @param attrs Attribute set
     */
    public SdeUiWidgetWebView(Context context, AttributeSet attrs) {
        // Leaves the activity, layout, handler and listeners unset, so initializeWidgetParam must
        // be called before the view is used.
        super(context, attrs);
    }
    
    /**
     * This method is
     * <BR>- constructor.
     * <BR><BR>
     * @param context Current context
     * @param activity Parent activity
     * @param layout Parent layout
     * @param widgetName Parent widget name
     */
    public SdeUiWidgetWebView(Context context, SdeCntlTopActivity activity, RelativeLayout layout, String widgetName) {
        // The wrapper gets the activity and widget name; the remaining setup runs in the
        // two-argument initializeWidgetParam.
        super(context, activity, widgetName);
        
        //Initialize WebView
        initializeWidgetParam(activity, layout);
    }
    
    /**
     * This method is
     * <BR>- initialize WebView.
     * <BR><BR>
     * @param activity Parent activity
     * @param layout Parent layout
     * @param widgetName Parent widget name
     */
    public void initializeWidgetParam(SdeCntlTopActivity activity, RelativeLayout layout, String widgetName) {
        // Names the widget before the shared setup, for views built through the XML constructor.
        super.setWidgetName(widgetName);
        
        //Initialize WebView
        initializeWidgetParam(activity, layout);
    }
    
    /**
     * This method is
     * <BR>- initialize WebView.
     * <BR><BR>
     * @param activity Parent activity
     * @param layout Parent layout
     */    
    public void initializeWidgetParam(SdeCntlTopActivity activity, RelativeLayout layout) {
        // The wrapper's setup runs first; this class then stores the activity and layout that
        // every later step relies on.
        super.initializeWidgetParam(activity);
        
        this.mActivity = activity;
        this.mWidgetLayout = layout;
        
        // The no-argument Handler binds to the looper of the calling thread, so this must run on a
        // thread that has one, normally the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_CAPTURE) {
                    capture();
                }
            }
        };
        
        // The capture size depends on the activity's tablet flag and must be set before
        // updateShouldCaptureThumbnails allocates the bitmap, because createBitmap rejects zero
        // sizes.
        if (this.mActivity.isTablet()) {
            mCaptureWidth = activity.getResources().getDimensionPixelSize(R.dimen.tab_thumbnail_width_tablet);
            mCaptureHeight = activity.getResources().getDimensionPixelSize(R.dimen.tab_thumbnail_height_tablet);
    
        } else {
            mCaptureWidth = activity.getResources().getDimensionPixelSize(R.dimen.tab_thumbnail_width);
            mCaptureHeight = activity.getResources().getDimensionPixelSize(R.dimen.tab_thumbnail_height);
        }

        // Marking the view as foreground first lets the first allocation try a capture; capture
        // returns at once while there is no content yet.
        mInForeground = true;
        updateShouldCaptureThumbnails();
        
        //Set download listener
        setDownloadListener(this);
        
        // This view answers its own context menu, long clicks and downloads.
        setOnCreateContextMenuListener(this);

        //Long click event
        setOnLongClickListener(this);

        // JavaScript用インターフェースの登録
        this.addJavascriptInterface(this, "AndroidBlob");

        // As a Cordova plugin the existing clients stay in place; otherwise this class installs
        // its own chrome and view clients, the latter through the setWebViewClient overload below.
        if (!SdeUiUtility.isCordovaPlugin()) {
            setWebChromeClient(new SdeUiWebChromeClient(this.mActivity));
            setWebViewClient(new SdeUiWebViewClient(this.mActivity));
        }
    }
    
    /**
     * This method is
     * <BR>- get new WindowName.
     * <BR><BR> 
     * @return WindowName
     */
    public static String getNewTabWidgetName(Context context) {
        // A string resource prefix followed by the current time in milliseconds; two calls within
        // the same millisecond give the same name.
        return context.getString(R.string.prefix_newtabopen_windowname) + System.currentTimeMillis();
    }
    
    /**
     * This method is
     * <BR>- execute FunctionName.
     * <BR><BR> 
     * @param funcName FunctionName
     * @param quote Quote
     * @param args Arguments
     */
    public void doJavaScript(String funcName, boolean quote, String... args) {
        // Arguments are joined with commas, and with quote true each is wrapped in single quotes
        // as it stands; e.g. cb with quote true and args x and y loads javascript:cb('x','y'), and
        // with no args javascript:cb().
        SdeCmnLogTrace.d(TAG, "doJavaScript#IN");
        String url = URL_PREFIX_JS;
        url += funcName + "(";
        
        String src = "";
        for (String arg : args) {
            if (quote) arg = "'" + arg + "'";
            
            if (src.length() == 0) {
                src = arg;
            } else {                  
                src = src + "," + arg;
            }
        }
        url += src + ")";
        
        loadUrl(url);
        SdeCmnLogTrace.d(TAG, "doJavaScript#OUT Url:" + url);
    } 
    
    /**
     * This method is
     * <BR>- execute FunctionName.
     * <BR><BR> 
     * @param funcName Callback function name
     * @param arg Argument
     */
    public void doJavaScript(String funcName, int arg) {
        // Loads javascript:funcName(arg) with the number unquoted, e.g. javascript:cb(3).
        SdeCmnLogTrace.d(TAG, "doJavaScript#IN");
        String url = URL_PREFIX_JS;
        
        //Create URL
        url += funcName + "("; 
        url += arg + ")";
        
        //Call JavaScript
        loadUrl(url);
        SdeCmnLogTrace.d(TAG, "doJavaScript#OUT Url:" + url);
    }
    
    /**
     * This method is
     * <BR>- execute FunctionName.
     * <BR><BR> 
     * @param callback Callback function name
     * @param ptnname Result pattern name
     * @param resultCode Response code
     */
    public void doJavaScript(String callback, String ptnname, int resultCode) {
        // Builds javascript:callback('ptnname', resultCode); e.g. cb, done and 0 give
        // javascript:cb('done', 0).
        SdeCmnLogTrace.d(TAG, "doJavaScript#IN");
        String url = URL_PREFIX_JS;
        
        //Create URL
        url += callback + "('"; 
        url += ptnname + "', "; 
        url += resultCode + ")";
        
        //Call JavaScript
        loadUrl(url);
        SdeCmnLogTrace.d(TAG, "doJavaScript#OUT Url:" + url);
    }    
    
    /**
     * This method is
     * <BR>- Message call.
     * <BR><BR> 
     * @param host Host name
     * @param path Path name
     * @param query Query
     * @return Result of API call
     */
    public boolean dispatchMessage(String host, String path, String query) {
    
        // Entry point for a raw query string: SdeUiUtility.getParameters turns it into a map, and
        // the map overload does the routing and notifies the page.
        SdeCmnLogTrace.d(TAG, "dispatchMessage#IN Host:" + host + ",Path:" + path + ",Query:" + query);

        boolean result = false;
        
        //Analyze query parameter
        HashMap<String, String> params = SdeUiUtility.getParameters(query);
            
        //Message call
        result = dispatchMessage(host, path, params);
        
        SdeCmnLogTrace.d(TAG, "dispatchMessage#OUT " + String.valueOf(result).toUpperCase());

        return result;
    }
    
    /**
     * This method is
     * <BR>- Message call(Analyze).
     * <BR><BR> 
     * @param host Host name
     * @param path Path name
     * @param params Query parameter
     * @return Result of API call
     */    
    public boolean dispatchMessage(String host, String path, HashMap<String, String> params) {
        
        // Both return paths call SetNativeReceptionFlg in the page, including the early one for a
        // missing or empty host or path, so the page hears back even when nothing ran.
        boolean result = false;
        
        SdeCmnLogTrace.d(TAG, "dispatchMessage#IN Host:" + host + ",Path:" + path + ",Params:" + params.toString());
        
        //Existence check of host and path
        if (host == null || host.length() < 1 || path == null || path.length() < 1) {
            SdeCmnLogTrace.w(TAG, "dispatchMessage#OUT Invalid parameter");
            
            doJavaScript(FUNCTION_SET_NATIVE_RECEPTION_FLG, true);

            return result;
        }

        //Host->Parts conversion
        int hostID = getHostID(host);
        
        // Hosts that share a handler are grouped; any host without a case here, such as one
        // getHostID mapped to -1, goes to doExIF.
        switch (hostID) {
        case SdeUiVarSpec.ID_WEBVIEW:
        case SdeUiVarSpec.ID_BARCODE:
            result = partsOrDeviceAccess(path, this, hostID, params);
            break;
        case SdeUiVarSpec.ID_SCREEN:
            result = screenAccess(path, params);
            break;
        case SdeUiVarSpec.ID_COOPERATION:
            result = widgetCooperation(params);
            break;
        case SdeUiVarSpec.ID_DOWNLOAD:
        case SdeUiVarSpec.ID_HASHTABLE:
            // Download and hashtable messages give the data manager the original host string, not
            // the ID.
            result = SdeDataManager.request(this, host, path, params);
            break;
        case SdeUiVarSpec.ID_CONTROL:
            result = sdkControl(path, params);
            break;
        case SdeUiVarSpec.ID_OFFLINE_CONFIG:
        case SdeUiVarSpec.ID_OFFLINE_FILE:
        case SdeUiVarSpec.ID_OFFLINE_LAYOUT:
        case SdeUiVarSpec.ID_OFFLINE_VERSION:
        case SdeUiVarSpec.ID_OFFLINE_STORAGE:
            result = doOffline(path, hostID, this, params);
            break; 
        case SdeUiVarSpec.ID_SYS_RESOURCE:
        	result =  doResource(this, path ,params); 
            break;
            
       
        case SdeUiVarSpec.ID_CONFIG:
        	result = ParseConfig(path, params);
        	break;
        case SdeUiVarSpec.ID_MDM_AUTH:
        case SdeUiVarSpec.ID_MDM_FILE:
        	result = doMDM(path, hostID, this, params);
        	break;
        default :
        	// An unknown ID is logged only when the extension interface also returns false.
        	result=doExIF(host, path, this, params);
        	if(!result){
	            SdeCmnLogTrace.w(TAG, "dispatchMessage# Unknown id:" + hostID);
        	}
            break;
        }

        doJavaScript(FUNCTION_SET_NATIVE_RECEPTION_FLG, true);
        
        SdeCmnLogTrace.d(TAG, "dispatchMessage#OUT " + String.valueOf(result).toUpperCase());
        
        return result;
    }

    
    /**
     * Answers a config query by calling the page's callback with JSON text as an unquoted
     * argument. The config is the first entry of the sde_smt_sdk_config data set, and when that
     * set or entry is missing or empty the callback gets {}. Only getappparam can make the result
     * true, through configParserByNames; the other paths send JSON held in SdeCmnUiSdeConfigParser
     * and return false.
     */
    private boolean ParseConfig(String path, HashMap<String, String> params) {
    	Boolean result = false;
    	String callFunc = params.get("callback");
    	ArrayList<byte[]> dataSet = SdeDataManager.getDataSet("sde_smt_sdk_config");
    	byte[] Configbin = null;
    	if(dataSet != null)
    	{
    		Configbin = dataSet.get(0);
    	}

    	String jsonstring = "{}";
    	if(Configbin != null && Configbin.length != 0)
    	{
    		// getappparam needs a name list; without a name parameter the callback still gets {}.
    		if(path.compareTo(PATH_APPPARAM)==0)
        	{
    			String item = params.get("name");
    			if(item == null)
    			{
    			}
    			else
    			{
	            	// Names arrive deduplicated, e.g. name=a,b,a is parsed as a and b.
	            	String itemList[] = SelectStringArray(item);
	        		result = SdeCmnUiAppConfigParser.configParserByNames(itemList, path, Configbin);    			 
	        		jsonstring = SdeCmnUiAppConfigParser.jsonResult.toString();
    			}
        	}
        	else if(path.compareTo(PATH_SDENATIVELOGPARAM)==0)
        	{
        		
        		jsonstring = SdeCmnUiSdeConfigParser.nativeResult.toString();
        	}
        	else if(path.compareTo(PATH_SDEAPPLICATIONLOGPARAM)==0)
        	{
        		jsonstring = SdeCmnUiSdeConfigParser.applicationResult.toString();
        	}
        	else if(path.compareTo(PATH_SDETIMEOUTPARAM)==0)
        	{
        		jsonstring = SdeCmnUiSdeConfigParser.timeoutResult.toString();
        	}
        	else if(path.compareTo(PATH_SDEBARCODEPARAM)==0)
        	{
        		jsonstring = SdeCmnUiSdeConfigParser.barcodeResult.toString();
        	}
    	}
    	// callFunc becomes the function name, e.g. a callback onCfg loads javascript:onCfg({...}).
    	doJavaScript(callFunc,false, jsonstring);
    	return result;
    }

    /**
     * Splits on commas and keeps empty pieces (limit -1), trims each, and removes duplicates
     * through a HashSet, so order is lost; e.g. "a, b,a," yields a, b and an empty string in any
     * order.
     */
    private String[] SelectStringArray(String item) {
		String[] tempstr= item.split(",", -1);
		Set<String> deleteoverlap = new HashSet<String>();
		
		for(int i = 0; i < tempstr.length; i++){
			deleteoverlap.add(tempstr[i].trim());
		}
		return deleteoverlap.toArray(new String[0]);
		
	}

	//Message call(Parts or Device)
    private boolean partsOrDeviceAccess(String path, SdeUiWidgetWebView parent, int partsKind, HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "partsOrDeviceAccess#IN");

        boolean result = false;
        
        //Existence check of mandatory parameter
        String name = params.get("name");
        if (name == null || name.length() < 1) {
            SdeCmnLogTrace.w(TAG, "partsOrDeviceAccess#OUT Invalid name:" + name);
            return result;
        }
        
        if (PATH_CREATE.equals(path)) {
            //If PATH is "create", create the Instance corresponding to parts or device of Host name and save to the pool
            SdeUiViewManager partsOrDevice = SdeUiInstanceBuilder.createPartsOrDevice(parent, partsKind, params);
            if (partsOrDevice == null) {
                SdeCmnLogTrace.w(TAG, "partsOrDeviceAccess# Create failed");
            } else {
                mActivity.mWidgetManager.setPartsOrDevice(name, partsOrDevice);
                result = true;
            }
        } else {
            //Except "create", acquire the Instance from the pool
            SdeUiViewManager partsOrDevice = mActivity.mWidgetManager.getPartsOrDevice(name);
            if (partsOrDevice == null) {
                
                if (partsKind == SdeUiVarSpec.ID_WEBVIEW) {
                    SdeCmnLogTrace.d(TAG, "partsOrDeviceAccess# Access widget:" + name);
                    
                    //WebView Instance
                    SdeUiWidgetWebView widget = mActivity.mWidgetManager.getWidget(name);
                    if (widget != null) {
                        result = widget.callFunction(path, params);
                    }
                }
            } else {
                // A pooled instance of the wrong type for the host returns false and is not
                // called.
                if (checkInstance(partsOrDevice, partsKind)) {
                    
                    //Check path
                    if (PATH_DESTROY.equals(path)) {
                        //Destroy device etc.
                        partsOrDevice.destroy();
                        // Removing the entry after destroy keeps the pool from handing out a
                        // destroyed instance for this name.
                        mActivity.mWidgetManager.deletePartsOrDevice(name);
                        result = true;
                    } else {
                        //Call Parts or Device process
                        result = partsOrDevice.callFunction(path, params);
                    }
                }
            }
        }
        
        SdeCmnLogTrace.d(TAG, "partsOrDeviceAccess#OUT " + String.valueOf(result).toUpperCase());

        return result;
    }
    
    //Cooperation with widget 
    private boolean widgetCooperation(HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "widgetCooperation#IN");
        
        boolean result = false;
        
        result = SdeUiWidgetCooperation.callScript(this, params);
        
        SdeCmnLogTrace.d(TAG, "widgetCooperation#OUT " + String.valueOf(result).toUpperCase());
        return result;
    }
    
    //ActivityControlCall
    private boolean sdkControl(String path, HashMap<String, String> params) {
        
        SdeCmnLogTrace.d(TAG, "sdkControl#IN " + "path：" + path);
        
        boolean result = false;
        
        if (PATH_ON_START_END.equalsIgnoreCase(path)) {

            doJavaScript(FUNCTION_ON_START_END, true);

            result = true;
        } else if (PATH_SET_ONLINE.equalsIgnoreCase(path)) {
            String mode = params.get("mode");
            SdeOfflineModeRetention.setOnline(mode);
            result = true;
        }
        
        SdeCmnLogTrace.d(TAG, "sdkControl#OUT " + String.valueOf(result).toUpperCase());
        return result;
    }
    
    //UI display part control
    private boolean screenAccess(String path, HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "screenAccess#IN");
        
        boolean result = false;
       
        //Check path
        if (PATH_DIALOG.equals(path)) {
            
            //Display dialog
            result = mActivity.showSdeDialog(this, params);
            
        } else if (PATH_SHOW.equals(path)) {
            
            //Show display
            result = mActivity.showPageLoading(params);
            
        } else if (PATH_HIDE.equals(path)) {
            
            //Hide display
            result = mActivity.hidePageLoading();
            
        } else {
            //Call display control
            result = SdeUiScreenController.getInstance().callFunction(this, path, params);
        }
       
        SdeCmnLogTrace.d(TAG, "screenAccess#OUT " + String.valueOf(result).toUpperCase());
        return result;
    }
    
    //Offline access
    private boolean doOffline(String path, int hostID, SdeUiWidgetWebView widgetWebview,  HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "doOffline#IN");

        boolean result = false;
        
        switch (hostID) {
        case SdeUiVarSpec.ID_OFFLINE_CONFIG:
        case SdeUiVarSpec.ID_OFFLINE_FILE:
        case SdeUiVarSpec.ID_OFFLINE_LAYOUT:
        case SdeUiVarSpec.ID_OFFLINE_STORAGE:
            result =  SdeOfflineFileManager.getInstance().callFunction(path, hostID, widgetWebview, params);
            break;
        case SdeUiVarSpec.ID_OFFLINE_VERSION:
        
        	result = SdeOfflineVersionManager.getInstance().callFunction(path ,widgetWebview, params);
        	break;
        default:
            result = false;
            break;
            
        }
        
        SdeCmnLogTrace.d(TAG, "doOffline#OUT " + String.valueOf(result).toUpperCase());

        return result;    
    }
    
  //MDM call
   private boolean doMDM(String path, int hostID, SdeUiWidgetWebView widgetWebview,  HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "doMDM#IN ");

        boolean result = true;
        

        if(SdeUiUtility.checkParameter(params, "callback")) {
        	
        	if (hostID==SdeUiVarSpec.ID_MDM_AUTH) {

            String callback = params.get("callback");

            doJavaScript(callback, false, SdeMDMAuth.getInstance().getAuth());

        	} else if (hostID==SdeUiVarSpec.ID_MDM_FILE) {
            
            String callback = params.get("callback");

            // Lowercasing lets check and update match in any case, e.g. UPDATE.
            String operation = path.toLowerCase();

            if (operation.compareTo(PATH_MDM_FILE_CHECK) ==0) {
            
            	doJavaScript(callback, false, SdeMDMFile.getInstance().checkFileUpdate());
            } else if (operation.compareTo(PATH_MDM_FILE_UPDATE) ==0) {
                
                    doJavaScript(callback, SdeMDMFile.getInstance().requestFileUpdate());

            }
            else
            {
                	result = false;
            }
        	}
            else
            {
            	result = false;
            }
        }else{
            result = false;

        }

        SdeCmnLogTrace.d(TAG, "doMDM#OUT " + String.valueOf(result).toUpperCase());

        return result;
    	
    }
    
    //Check Instance of Parts or Device
    private boolean checkInstance(SdeUiViewManager parts, int partsKind) {
        
        SdeCmnLogTrace.d(TAG, "checkInstance#IN " + parts.getClass().getName() + ",ID:" + partsKind);
        
        boolean result = true;
        
        //Check device Instance
        switch (partsKind) {
        case SdeUiVarSpec.ID_WEBVIEW:
            if (!(parts instanceof SdeUiWebView)) {
                result = false;
            }
            break;
        case SdeUiVarSpec.ID_BARCODE:
            if (!"SdeDevBarcodeReaderPub".equals(parts.getClass().getSimpleName()))
                result = false;
            break;
        default:
            //No processing
            SdeCmnLogTrace.w(TAG, "checkInstance# Unknown parts or device");
            result = false;
            break;
        }
        
        SdeCmnLogTrace.d(TAG, "checkInstance#OUT " + String.valueOf(result).toUpperCase());
        return result;
    }
    
    //Host name->ID conversion
    private int getHostID(String host) {
        SdeCmnLogTrace.d(TAG, "getPartsID#IN Host:" + host);
        
        int id = 0;
        
        if (host.compareTo(HOST_WEBVIEW) == 0) {
            id = SdeUiVarSpec.ID_WEBVIEW;
        } else if (host.compareTo(HOST_SCREEN) == 0) {
            id = SdeUiVarSpec.ID_SCREEN;
        } else if (host.compareTo(HOST_COOPERATION) == 0) {
            id = SdeUiVarSpec.ID_COOPERATION;
        } else if (host.compareTo(HOST_PDFVIEW) == 0) {
            id = SdeUiVarSpec.ID_PDFVIEW;
        } else if (host.compareTo(HOST_BARCODE) == 0) {
            id = SdeUiVarSpec.ID_BARCODE;
        } else if (host.compareTo(HOST_DOWNLOAD) == 0) {
            id = SdeUiVarSpec.ID_DOWNLOAD;
        } else if (host.compareTo(HOST_HASHTABLE) == 0) {
            id = SdeUiVarSpec.ID_HASHTABLE;
        } else if (host.compareTo(HOST_CONTROL) == 0) {
            id = SdeUiVarSpec.ID_CONTROL;
        } else if (host.compareTo(HOST_OFFLINE_CONFIG) == 0) {
            id = SdeUiVarSpec.ID_OFFLINE_CONFIG;
        } else if (host.compareTo(HOST_OFFLINE_FILE) == 0) {
            id = SdeUiVarSpec.ID_OFFLINE_FILE;
        } else if (host.compareTo(HOST_OFFLINE_STORAGE) == 0) {
            id = SdeUiVarSpec.ID_OFFLINE_STORAGE;
        } else if (host.compareTo(HOST_OFFLINE_LAYOUT) == 0) {
            id = SdeUiVarSpec.ID_OFFLINE_LAYOUT;
        }else if(host.compareTo(HOST_OFFLINE_VERSION) == 0){
        	id = SdeUiVarSpec.ID_OFFLINE_VERSION;
        } else if(host.compareTo(HOST_MDM_AUTH) == 0){
        	id = SdeUiVarSpec.ID_MDM_AUTH;
        } else if(host.compareTo(HOST_MDM_FILE) == 0){
        	id = SdeUiVarSpec.ID_MDM_FILE;
        } else if(host.compareTo(HOST_ACO) == 0){
        	id = SdeUiVarSpec.ID_ACO;
        
        
        } else if (host.compareTo(HOST_SYS_RESOURCE) == 0) {
            id = SdeUiVarSpec.ID_SYS_RESOURCE;        	
        } else if (host.compareTo(HOST_CONFIG) == 0) {
            id = SdeUiVarSpec.ID_CONFIG;        	
        } else if (host.compareTo(HOST_LOGAPPENDER) == 0) {
            id = SdeUiVarSpec.ID_LOGAPPENDER;        	
        } else {
            //No processing
            SdeCmnLogTrace.w(TAG, "getPartsID# Unknown host");
            id = -1;
        }
        
        SdeCmnLogTrace.d(TAG, "getPartsID#OUT ID:" + id);
        return id;
    }
    //WebVew function call(WebView#setUrl)
    public boolean  seturl(HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "setUrl#IN");
        
        boolean result = false;
        
        //Existence check of mandatory parameter
        if (!SdeUiUtility.checkParameter(params, "url")) {
            SdeCmnLogTrace.w(TAG, "setUrl#OUT Invalid parameter");
            return result;
        }
        
        //Call loadUrl
        loadUrl(params.get("url"));
        result = true;
        
        SdeCmnLogTrace.d(TAG, "setUrl#OUT " + String.valueOf(result).toUpperCase());
        return result;
    }
    
    //WebVew function call(WebView#setVisibility)
    public boolean  setvisibility(HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "setVisibility#IN");
        
        boolean result = false;
        
        //Existence check of mandatory parameter
        if (!SdeUiUtility.checkParameter(params, "visibility")) {
            SdeCmnLogTrace.w(TAG, "setVisibility#OUT Invalid parameter");
            return result;
        }
        //Convert "true" or "false" to WebView parameter
        int visible = getVisibilityInfo(params);
        
        //Call setVisibility
        setVisibility(visible);
        
        //Call WidgetLayout#setVisibility
        mWidgetLayout.setVisibility(visible);
        
        result = true;
        
        SdeCmnLogTrace.d(TAG, "setVisibility#OUT " + String.valueOf(result).toUpperCase());
        return result;
    }
    
    /**
     * This method is about the function.
     * <BR><BR>
     *
     * @param function name
     * @param params HashMap of parameter setting
     * @return True：success　False：failure
     */     
    public boolean callFunction(String function, HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "callFunction#IN");
        
        boolean result = false;
        
        //Function name is valid or not
        boolean isValid = SdeUiUtility.validateParameter(function);
        if (!isValid) {
            SdeCmnLogTrace.d(TAG, "callFunction#OUT Invalid function name");
            return result;
        }
        
        //Call user method
        try {
            Method method = this.getClass().getMethod(function, new Class[] { HashMap.class });
            if (method != null) {
                result = Boolean.TRUE.equals(method.invoke(this, new Object[] { params }));
            } else {
                SdeCmnLogTrace.w(TAG, "callFunction# No method:" + function);
            }
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "callFunction# Call function failed", e);
        }
        
        SdeCmnLogTrace.d(TAG, "callFunction#OUT " + String.valueOf(result).toUpperCase());
        return result;
    }   
    
    /**
     * This method is
     * <BR>- Conversion toWebView parameter about the visibility.
     * <BR><BR>
     * @param params parameter data
     * @return toWebView parameter
     */
    private int getVisibilityInfo(HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "getVisibilityInfo#IN");
        
        int visible = View.VISIBLE;
        
        if (params.get("visibility") != null) {
            if ("false".equalsIgnoreCase(params.get("visibility"))) {
                visible = View.INVISIBLE;
            }
        }
        
        SdeCmnLogTrace.d(TAG, "getVisibilityInfo#OUT Visible:" + visible);
        return visible;
    }    
    
    /**
     * Makes a new SdeSysResourceInfoPub on each call and passes the message path as the requested
     * item name.
     */
    private boolean doResource(SdeUiWidgetWebView parent, String doname,
    		HashMap<String, String> params) {
    	SdeCmnLogTrace.d(TAG, "doResource#IN");
    	boolean result = false;
    	SdeSysResourceInfo resourceinfo = new SdeSysResourceInfoPub();
    	result = resourceinfo.getInfo(parent, doname, params);
    	SdeCmnLogTrace.d(TAG, "doResource#OUT");
    	return result;
	}
    
    /**
     * Fallback for hosts with no built-in handler: a new SdeCmnIFCntIFExt is made on each call and
     * its ExecuteIf result is returned as is.
     */
    private boolean doExIF(String host,String path,SdeUiWidgetWebView parent,HashMap<String, String> params){
    	SdeCmnLogTrace.d(TAG, "doExIF#IN "+host
    			+"."+path);

    	boolean result = false;
    	SdeCmnIFCntIFExt ext = new SdeCmnIFCntIFExt();
    	result=ext.ExecuteIf(host, path, parent, params);
    	
    	SdeCmnLogTrace.d(TAG, "doExIF#OUT "+host
    			+"."+path);

    	return result;
	}
	
    /**
     * This method is about Snapshot function
     * <BR>- <BR>
     * <BR><BR>
     */   
    public Bitmap getScreenshot() {
    	SdeCmnLogTrace.d(TAG, "getScreenshot#IN");
    	
        synchronized (this) {
        	SdeCmnLogTrace.d(TAG, "getScreenshot#OUT");
        	
            return mCapture;
        }
    }
    
    /**
     * This method is about Snapshot function
     * <BR>- <BR>
     * <BR><BR>
     */      
    public void updateShouldCaptureThumbnails() {
        synchronized (this) {
            mCapture = Bitmap.createBitmap(mCaptureWidth, mCaptureHeight, Bitmap.Config.RGB_565);
            mCapture.eraseColor(android.graphics.Color.WHITE);
            if (mInForeground) {
                capture();
            }
        }
    }

    /**
     * This method is about Snapshot function
     * <BR>- <BR>
     * <BR><BR>
     */    
    protected void capture() {
    	SdeCmnLogTrace.d(TAG, "capture#IN");
    	
        // There is nothing to draw into, or the page has no content yet, e.g. before the first
        // load.
        if (mCapture == null) {
            return;
        }
        if (super.getContentHeight() <= 0) {
            return;
        }
        final Canvas c = new Canvas(mCapture);
        final int left = super.getScrollX();
        final int top = super.getScrollY();
        // save and restoreToCount undo the shift and scale, so the frame below is drawn in bitmap
        // coordinates.
        final int state = c.save();
        c.translate(-left, -top);
        final float scale = (float) mCaptureWidth / (float) super.getWidth();
        c.scale(scale, scale, left, top);
        super.draw(c);
        c.restoreToCount(state);
        // Clears a one-pixel frame along the left, right, top and bottom edges.
        c.drawRect(0, 0, 1, mCapture.getHeight(), sAlphaPaint);
        c.drawRect(mCapture.getWidth() - 1, 0, mCapture.getWidth(), mCapture.getHeight(), sAlphaPaint);
        c.drawRect(0, 0, mCapture.getWidth(), 1, sAlphaPaint);
        c.drawRect(0, mCapture.getHeight() - 1, mCapture.getWidth(), mCapture.getHeight(), sAlphaPaint);
        // Detach the bitmap from the canvas
        c.setBitmap(null);
        // Drops any queued MSG_CAPTURE now that the thumbnail is current.
        mHandler.removeMessages(MSG_CAPTURE);
        
        SdeCmnLogTrace.d(TAG, "capture#OUT");
    }

    /**
     * Get MimeType from the file extension, if there is one
     * @param url
     * @param contentDisposition
     * @param mimetype
     * @return mime type
     */
    private String getOctetStreamMimeType(final String url, final String contentDisposition, String mimetype) {
        SdeCmnLogTrace.d(TAG, "getOctetStreamMimeType#IN" + " url = " + url + " contentDisposition = " + contentDisposition + " mimetype = " + mimetype);
    	String extension = getUriExtension(url, contentDisposition, mimetype);
        MimeTypeMap mimeTypeMapClass = MimeTypeMap.getSingleton();
        if (extension != null) {
            mimetype = mimeTypeMapClass.getMimeTypeFromExtension(extension);
        }

        SdeCmnLogTrace.d(TAG, "getOctetStreamMimeType#OUT" + " mimetype = " + mimetype);
        return mimetype;
    }

    /**
     * check Can Download
     * @param url
     * @param contentDisposition
     * @param mimetype
     * @return 
     */
    public boolean checkCanDownload(String url, String contentDisposition, String mimetype) {
        SdeCmnLogTrace.d(TAG, "checkCanDownload#IN" + " url = " + url + " contentDisposition = " + contentDisposition + " mimetype = " + mimetype);
    	if (url.toLowerCase().startsWith("offline://")) {
                return true;
        }

        if (0 == mActivity.getmSecurityProfileParser().getExtension_white_list_setting()) {
                return true;
        }
        String extension = getUriExtension(url, contentDisposition, mimetype);
        if (mActivity.getmSecurityProfileParser().getExtensionWhiteList().contains(extension)) {
            return true;
        } else {
            SdeCmnLogTrace.d(TAG, "checkCanDownload#OUT");
            return false;
        }
    }
    /**
     * Get extension of Url
     * @param url
     * @param contentDisposition
     * @param mimetype
     * @return extension
     */
    public String getUriExtension(String url, String contentDisposition, String mimetype) {
        // Takes the text after the last dot of the guessed file name, but only when that dot is
        // not the first character; e.g. report.final.pdf gives pdf, while .profile and README give
        // null.
        SdeCmnLogTrace.d(TAG, "getUriExtension#IN" + " url = " + url + " contentDisposition = " + contentDisposition + " mimetype = " + mimetype);
        int extensionBeginIndex = -1;
        String extension = null;
        String filename = getDownloadFileName(url, contentDisposition, mimetype);
        extensionBeginIndex = filename.lastIndexOf(".");
        if (extensionBeginIndex > 0) {
            extension = filename.substring(extensionBeginIndex + 1);
        }

        SdeCmnLogTrace.d(TAG, "getUriExtension#OUT" + " extension = " + extension);
        return extension;
    }

    /**
     * Get filename
     * @param path
     * @return filename
     */
    public static String getFileName(String path) {
        File file = new File(path);
        String rtn = file.getName();
        // SlashやQueryを落とす

        int end = rtn.indexOf("?");
        if (end != -1) {
            rtn = rtn.substring(0, end);
        }
        return rtn;
    }

    /**
     * Get extension name of url
     * @param path
     * @return extension name
     */
    public static String getUriExtension(String path) {
       // Returns the lowercased text after the last dot; with no dot the index becomes 0 and the
       // whole path comes back lowercased, e.g. Doc.PDF gives pdf and README gives readme.
       return  path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
    }
    /**
     * Get filename to be downloaded
     * @param url
     * @param contentDisposition
     * @param mimetype
     * @return filename
     */
    private String getDownloadFileName(String url, String contentDisposition, String mimetype) {
        SdeCmnLogTrace.d(TAG, "getUriExtension#IN" + " url = " + url + " contentDisposition = " + contentDisposition + " mimetype = " + mimetype);

        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        // Guess again without the mime type when only the default ".bin" extension was found
        if (filename.endsWith(".bin")) {
            filename = URLUtil.guessFileName(url, contentDisposition, null);
        }
        if (filename == null) {
            File temp = new File(url);
            filename = temp.getName();
        }

        return filename;
    }

    /**
     * Prepare the link URL of the pressed element for the context menu
     * 
     * @param menu
     * @param view
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Adds the open and open-in-new-tab items only for link hit types; any other press gets no
        // items from here. Both items share one Intent, which only carries the link URL under
        // EXTRA_ID_URL for onMenuItemClick.
        SdeCmnLogTrace.d(TAG, "onCreateContextMenu#IN" + " url = " + this.getUrl());

        final WebView embeddedWebview = (WebView) view;

        HitTestResult result = embeddedWebview.getHitTestResult();
        int type = result.getType();

        if (type == HitTestResult.ANCHOR_TYPE
                || type == HitTestResult.IMAGE_ANCHOR_TYPE
                || type == HitTestResult.SRC_ANCHOR_TYPE
                || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE ) {

            final Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // For an image inside a link, getExtra holds the image source, so the link URL is
            // requested with requestFocusNodeHref; the reply's url entry is put into the shared
            // Intent when the message is handled, after this method returns.
            if (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                Handler handler = new Handler() {
                    @Override 
                    public void handleMessage(Message msg) {
                        Bundle bundle = msg.getData();
                        String url = bundle.getString("url");
                        intent.putExtra(EXTRA_ID_URL, url);
                    }
                };

                Message msg = handler.obtainMessage();
                embeddedWebview.requestFocusNodeHref(msg);
            } else {
                intent.putExtra(EXTRA_ID_URL, result.getExtra());
            }
            // The items go into fields so onMenuItemClick can match the clicked item by identity.
            menuOpenItem = menu.add(0, CONTEXT_MENU_OPEN, 0, R.string.boolmarklist_menu_new).setIntent(intent).setOnMenuItemClickListener(this);
            menuOpenInNewTabItem = menu.add(0, CONTEXT_MENU_OPEN_IN_NEW_TAB, 0, R.string.boolmarklist_menu_new_tab).setIntent(intent).setOnMenuItemClickListener(this);
        }

        SdeCmnLogTrace.d(TAG, "onCreateContextMenu#OUT");
    }

    //Download file
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // A generic application/octet-stream type is first narrowed by file extension. blob: URLs
        // exist only inside the page, so allowed ones are read by script from
        // getBase64StringFromBlobUrl and the data comes back through AndroidBlob; other allowed
        // URLs go to SdeUiDownloadFileView with url, file name, size, type and disposition. A
        // refused download shows a toast and asks SdeUiDownloadFileView to close this view if it
        // is empty.
        SdeCmnLogTrace.d(TAG, "onDownloadStart#IN" + " url = " + url + " userAgent = " + userAgent + " contentDisposition = " + contentDisposition + " mimetype = " + mimetype
                + " contentLength = " + contentLength);
        if (mimetype.equals("application/octet-stream")) {
            mimetype = getOctetStreamMimeType(url, contentDisposition, mimetype);
        }

        if (checkCanDownload(url, contentDisposition, mimetype)) {

            //Check if url is blob 
            if (url.startsWith("blob:"))
            {   
                //Convert the blob URL to a javascript: URL that reads the blob
                String blobscript  = getBase64StringFromBlobUrl(url, mimetype);
                this.loadUrl(blobscript);
                // Returning here means the exit log line is not written for blob downloads.
                return;
            } else {
            
                //Call download otherwise
                HashMap<String, String> params = new HashMap<String, String>();
                
                params.put("url", url);
                // The file name is guessed from the URL, the disposition and the type, which may
                // have been narrowed, in the same way as for the whitelist check.
                params.put("filename", getDownloadFileName(url, contentDisposition, mimetype));
                params.put("filesize", String.valueOf(contentLength));
                params.put("mimetype", mimetype);
                params.put("contentDisposition", contentDisposition);
                SdeUiDownloadFileView downloadFileView = new SdeUiDownloadFileView(mActivity);
                downloadFileView.startDownloadAndViewer(this, params);
            }
        } else {
            Toast.makeText(mActivity, R.string.error_download_file, Toast.LENGTH_LONG).show();
            SdeUiDownloadFileView.closeEmptyWidgetWebView(this);
        }

        
        SdeCmnLogTrace.d(TAG, "onDownloadStart#OUT");
    }
    
    //Check if BLOB'S filetype may be downloaded
    @JavascriptInterface 
    public boolean checkCanDownloadBlob(String url, String disposition, String mimetype) {
        // Called from page script once the blob's response headers arrive, with those header
        // values or the defaults. A refusal shows the same toast and close request as
        // onDownloadStart and returns false, which makes the script abort the request. Methods
        // marked @JavascriptInterface run on a WebView background thread, not the UI thread.
        if(checkCanDownload(url, disposition, mimetype)) return true;
        
        Toast.makeText(mActivity, R.string.error_download_file, Toast.LENGTH_LONG).show();
        SdeUiDownloadFileView.closeEmptyWidgetWebView(this);
        return false;
    }
    
    //Convert data type base64 to binary type and save to file system
    @JavascriptInterface 
    public void getBase64FromBlobData(String base64data, String url, String contentDisposition, String mimetype) throws IOException {
        // Checks the download again before saving, so a refusal here also shows the toast.
        // base64data is the FileReader data URL, header prefix included, and is passed as
        // base64blob to saveBase64StringToBinary along with the guessed file name.
        if (!checkCanDownloadBlob(url, contentDisposition, mimetype)) return;
        
        HashMap<String, String> params = new HashMap<String, String>();
        
        params.put("url", url);
        params.put("filename", getDownloadFileName(url, contentDisposition, mimetype));
        params.put("mimetype", mimetype);
        
        //This will save the data from the param base64blob as binary 
        params.put("base64blob", base64data);
        SdeUiDownloadFileView downloadFileView = new SdeUiDownloadFileView(mActivity);
        downloadFileView.saveBase64StringToBinary(this, params);
    }   
    
    /**
     * Build a javascript: URL that reads the blob URL and passes its content<br/>
     * as a base64 data URL to AndroidBlob.getBase64FromBlobData.<br/>
     */
    public static String getBase64StringFromBlobUrl(String blobUrl, String mimeType) { 
        // A non-blob URL gets a script that only logs a message. The returned script requests the
        // blob with XMLHttpRequest; at readyState 2, when headers arrive, it takes the
        // Content-Disposition and Content-Type headers over the defaults and asks
        // AndroidBlob.checkCanDownloadBlob, aborting on false. On status 200 a FileReader turns
        // the blob into a data URL and passes it to AndroidBlob.getBase64FromBlobData.
        if (!blobUrl.startsWith("blob:")) return "javascript: console.log('It is not a Blob URL');";
        

        return "javascript:(function() {" +
    "var xhr = new XMLHttpRequest();" +
    "var url = '"+blobUrl+"';" +
    "var disposition = '';" +
    "var type = '"+mimeType+"';" +
    "xhr.open('GET', url, true);" +
    "xhr.responseType = 'blob';" +
    "xhr.onreadystatechange = function() {" + 
    "    if (xhr.readyState == 2) {" + 
    "        disposition = xhr.getResponseHeader('Content-Disposition') || disposition;" +
    "        type = xhr.getResponseHeader('Content-Type') || type;" +
    "        var canDownload = AndroidBlob.checkCanDownloadBlob(url, disposition, type);" +
    "        if (!canDownload) { " +
    "             this.abort();"+
    "        }"+
    "    }" +
    "};" +

    "xhr.onload = function() {" +
    "    if (xhr.status == 200) {" +
    "        var blobPdf = xhr.response;" +
    "        var reader = new FileReader();"+
    "        reader.readAsDataURL(blobPdf);" +
    "        reader.onloadend = function() {"+ 
    "            var base64data = reader.result;" +
    "            AndroidBlob.getBase64FromBlobData(base64data, url, disposition, type);" +
    "        }"+
    "    }" +
    "};" +
    "xhr.send();"+
"})();";
          
    } 
    
    private boolean isLocalFile(String url) {
        if (url.startsWith("file:")) {
            if (url.indexOf("data") > 0 || url.indexOf("mnt") > 0 ) {
                return true;
            }
        }
        return false;        
    }

    // ----------------------------------------------------------------------
    // Inner class
    // ----------------------------------------------------------------------
    private class FilePermissionRequest extends PermissionRequest {

        private String mOrigin;

        public FilePermissionRequest( String mOrigin) {
            this.mOrigin = mOrigin;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(mOrigin);
        }

        @Override
        public String[] getResources() {
            return new String[] { "RESOURCE_FILE_URL" };
        }

        @Override
        public void grant(String[] resources) {
            // Load html.
            SdeUiWidgetWebView.this.loadUrl(mOrigin);
        }

        @Override
        public void deny() {
        }
    }
  
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The URL comes from the item's Intent extras. Open runs the whitelist handler and loads
        // the URL here only if it accepts; a refusal returns true. Open in new tab skips a null
        // URL and any URL containing javascript, swaps a non-whitelisted URL for the profile's
        // whitelist error URL, or runs the whitelist error handler and returns true when that URL
        // is empty, and then adds a tab. Handled clicks return false; a null item or Intent
        // returns true.
        SdeCmnLogTrace.d(TAG, "onMenuItemClick#IN");
        if (item != null && item.getIntent() != null) {

            //get Url
            String url = null;
            Bundle bundle = item.getIntent().getExtras();
            if (bundle != null) {
                url = bundle.getString(EXTRA_ID_URL);
                SdeCmnLogTrace.d(TAG, "url# " + url);
            }
            if (item == this.menuOpenItem) {
                if (SdeCmnWhiteList.execWhiteList(mActivity, url, this)) {
                // open URL address of link specification destination
                    bundle = item.getIntent().getExtras();
                    if (bundle != null) {
                        url = bundle.getString(EXTRA_ID_URL);
                        loadUrl(url);
                    }
              } else {
                  return true;
              }
            } else if (item == this.menuOpenInNewTabItem) {
                // Start only if not JavaScript
                if (url != null && url.indexOf("javascript") == -1) {
                    if (!SdeCmnWhiteList.checkUrl(mActivity, url)) {
                        final String defaultUrl = mActivity.getmSecurityProfileParser().getWhitelistErrorUrl();
                        if (defaultUrl.isEmpty()) {
                            SdeCmnWhiteList.errorExec(mActivity, url, this);
                            return true;
                        }
                        url = defaultUrl;
                    }
                    // The tab opens with the checked URL or the error URL that replaced it.
                    mActivity.addTabWidget(url);
                }
            }

            SdeCmnLogTrace.d(TAG, "onMenuItemClick#OUT" + " result = " + false);
            return false;
        }
        
        return true;
    }
    
    @Override
    public boolean onLongClick(View v) {
        // Returns false for every hit type, so the long press is not consumed and the context menu
        // from onCreateContextMenu can still appear.
        WebView webView = (WebView) v;
        WebView.HitTestResult result = webView.getHitTestResult();
        int type = result.getType();
        
        //handled by onCreateContextMenu
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.ANCHOR_TYPE) return false;
        
        return false; 
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    
    public void setParentWebView(SdeUiWidgetWebView parentWebView) {
        this.mParentWebView = parentWebView;
    }
    
    public SdeUiWidgetWebView getParentWebView() {
        return mParentWebView;
    }

	public SdeCntlTopActivity getmActivity() {
		return mActivity;
	}

	public void setmActivity(SdeCntlTopActivity mActivity) {
		this.mActivity = mActivity;
	}
    
    /**
     * Every load passes through here, the javascript: calls built by doJavaScript included; only a
     * null or blank URL also refreshes the activity's toolbar.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        
        //Set button status
        if (url == null || url.trim().equals(""))
            this.mActivity.refreshDispStatusToolBar();
    }    

    protected void setActivity(SdeCntlTopActivity activity) {
    	mActivity = activity;
    }
    
    /**
     * Passes true as the wrapper's second argument; initializeWidgetParam installs its client
     * through this overload.
     */
    public void setWebViewClient(SdeUiWebViewClient client) {
        super.setWebViewClient(client, true);
    }
    
	public boolean isSnapshot() {
		return false;
	}

	
}
