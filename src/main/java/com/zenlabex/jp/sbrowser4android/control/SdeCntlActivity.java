package com.zenlabex.jp.sbrowser4android.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.ui.SdeUiCordovaViewControllerPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiNowLoading;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWebChromeClient;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetManager;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;
import com.zenlabex.jp.sbrowser4android.ui.screen.SdeUiScreenController;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the app's screens: the tab registry, the security profile, the JavaScript bridge entry
 * (processMessage), page dialogs and the end of the app (all_end).
 */
public class SdeCntlActivity extends Activity {
    private final String TAG = this.getClass().getSimpleName();

    /** Why the app was ended; null when it ended normally. */
    public static SdeCmnLaunchMonitor.DisableLaunchReason reason_ = null;

    private static Context sContext = null;

    /** Tabs and parts of this screen. */
    public SdeUiWidgetManager mWidgetManager = new SdeUiWidgetManager();
    protected SdeCmnSecurityProfileParser mSecurityProfileParser = null;
    /** Container of the tab layouts. */
    protected RelativeLayout mBaseLayout = null;
    /** Screen name (intent extra SCREEN_NAME). */
    public String mScreenName = null;
    /** Pending file input of a page. */
    public ValueCallback<Uri[]> mUploadMsgArray = null;
    /** content:// URI the camera writes the picture to. */
    public String takePicturePath = null;
    /** Cordova state (0 starting, 1 running, 2 exiting). */
    protected int activityState = 0;

    /** Orientation fix requested by the page (SdeUiVarSpec.SCREEN_FIX_*). */
    private int mScreenFix = SdeUiVarSpec.SCREEN_FIX_NOTHING;
    private ProgressDialog mProgressDialog = null;
    private boolean mAllEndRegistered = false;

    private final BroadcastReceiver mAllEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SdeCmnLogTrace.d(TAG, "onReceive# all_end");
            finish();
        }
    };

    /**
     * @return the application context (usable before any screen exists)
     */
    public static Context getContext() {
        Context context = SdeDataApplication.getContext();
        return context != null ? context : sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = getApplicationContext();
        mScreenName = getIntent().getStringExtra(SdeUiVarSpec.KEY_EXTRA_NAME);
        if (mScreenName == null) {
            mScreenName = getClass().getSimpleName();
        }
        IntentFilter filter = new IntentFilter(SdeUiVarSpec.ALLEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mAllEndReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mAllEndReceiver, filter);
        }
        mAllEndRegistered = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SdeCntlLifeCycle.onRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SdeCntlLifeCycle.onStop(this);
    }

    @Override
    protected void onDestroy() {
        SdeCntlLifeCycle.onEnd(this);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mAllEndRegistered) {
            unregisterReceiver(mAllEndReceiver);
            mAllEndRegistered = false;
        }
        if (SdeUiScreenController.getInstance().mSdeCntlActivity == this) {
            SdeUiScreenController.getInstance().mSdeCntlActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Registers this screen with the screen controller; the first screen becomes the main one.
     *
     * @return true when the screen can run
     */
    protected boolean initialize() {
        SdeUiScreenController controller = SdeUiScreenController.getInstance();
        if (controller.mSdeCntlActivity == null || controller.mSdeCntlActivity.isFinishing()) {
            controller.mSdeCntlActivity = this;
        }
        return true;
    }

    /**
     * Parses the security profile and keeps it here and in the application.
     */
    protected void initializeSecurityProfile() throws IOException, XmlPullParserException {
        SdeCmnSecurityProfileParser parser = new SdeCmnSecurityProfileParser(this);
        parser.xmlParse(this);
        mSecurityProfileParser = parser;
        if (getApplication() instanceof SdeDataApplication) {
            ((SdeDataApplication) getApplication()).setSecurityProfileParser(parser);
        }
    }

    public SdeCmnSecurityProfileParser getmSecurityProfileParser() {
        return mSecurityProfileParser;
    }

    public SdeUiWidgetManager getmWidgetManager() {
        return mWidgetManager;
    }

    /**
     * A sde-smt-fw:// message of a page: hands it to that tab.
     */
    public void processMessage(String widgetName, String host, String path, String query) {
        SdeUiWidgetWebView widget = mWidgetManager.getWidget(widgetName);
        if (widget == null) {
            SdeCmnLogTrace.w(TAG, "processMessage# Unknown widget:" + widgetName);
            return;
        }
        widget.dispatchMessage(host, path, query);
    }

    /**
     * A page of the tab has loaded: starts its JavaScript life cycle.
     */
    public void notifyScript(String widgetName) {
        SdeUiWidgetWebView widget = mWidgetManager.getWidget(widgetName);
        if (widget == null) {
            return;
        }
        int direction = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? SdeUiVarSpec.SCREEN_LANDSCAPE : SdeUiVarSpec.SCREEN_PORTRAIT;
        SdeCntlLifeCycle.onStart(widget, direction, mScreenFix);
    }

    /**
     * Fixes the screen orientation: both, portrait or landscape.
     */
    public void setOrientation(String orientation) {
        if (SdeUiVarSpec.ORIENTATION_PORTRAIT.equals(orientation)) {
            mScreenFix = SdeUiVarSpec.SCREEN_FIX_PORTRAIT;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (SdeUiVarSpec.ORIENTATION_LANDSCAPE.equals(orientation)) {
            mScreenFix = SdeUiVarSpec.SCREEN_FIX_LANDSCAPE;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (SdeUiVarSpec.ORIENTATION_BOTH.equals(orientation)) {
            mScreenFix = SdeUiVarSpec.SCREEN_FIX_NOTHING;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Dialog asked for by a page (title, message, button1, button2). The pressed button goes to
     * callback('button1' or 'button2', 0).
     */
    public boolean showSdeDialog(final SdeUiWidgetWebView widget, HashMap<String, String> params) {
        final String callback = params.get(SdeUiVarSpec.KEY_CALLBACK);
        String button1 = params.get(SdeUiVarSpec.KEY_BUTTON1);
        String button2 = params.get(SdeUiVarSpec.KEY_BUTTON2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(params.get(SdeUiVarSpec.KEY_TITLE))
                .setMessage(params.get(SdeUiVarSpec.KEY_MESSAGE))
                .setCancelable(false);
        builder.setPositiveButton(button1 != null ? button1 : getString(R.string.okay), (dialog, which) -> {
            if (callback != null) {
                widget.doJavaScript(callback, SdeUiVarSpec.KEY_BUTTON1, SdeUiVarSpec.RESULT_SUCCESSED);
            }
        });
        if (button2 != null) {
            builder.setNegativeButton(button2, (dialog, which) -> {
                if (callback != null) {
                    widget.doJavaScript(callback, SdeUiVarSpec.KEY_BUTTON2, SdeUiVarSpec.RESULT_SUCCESSED);
                }
            });
        }
        builder.show();
        return true;
    }

    /**
     * Shows the loading display (optional "message").
     */
    public boolean showPageLoading(HashMap<String, String> params) {
        SdeUiNowLoading.isLoadingPageShow = true;
        createProgressDialog();
        if (params != null && params.get(SdeUiVarSpec.KEY_MESSAGE) != null) {
            mProgressDialog.setMessage(params.get(SdeUiVarSpec.KEY_MESSAGE));
        }
        return true;
    }

    public boolean hidePageLoading() {
        SdeUiNowLoading.isLoadingPageShow = false;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        return true;
    }

    /**
     * Shows the "now loading" progress dialog.
     */
    protected void createProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    /**
     * Asks whether to quit; OK logs out.
     */
    public void showFinishMessage() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.conf)
                .setMessage(R.string.msg_app_finish)
                .setPositiveButton(R.string.okay, (dialog, which) -> logout())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The last tab was closed: tells the user and logs out.
     */
    protected void showAppEndMessage() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_app_end)
                .setCancelable(false)
                .setPositiveButton(R.string.okay, (dialog, which) -> logout())
                .show();
    }

    /**
     * The app may not run (reason_ is set): tells the user and ends every screen.
     */
    public void showAppForceEndMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.okay, (dialog, which) -> endAllScreens())
                .show();
    }

    /**
     * Ends the session: closes the tabs and every screen.
     */
    public void logout() {
        mWidgetManager.deleteAllWidget();
        endAllScreens();
    }

    private void endAllScreens() {
        Intent intent = new Intent(SdeUiVarSpec.ALLEND);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }

    /**
     * Delivers the file chooser's result (request code 2) to the page's file input.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SdeUiWebChromeClient.FILECHOOSER_RESULTCODE || mUploadMsgArray == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                result = new Uri[] {data.getData()};
            } else if (takePicturePath != null) {
                result = new Uri[] {Uri.parse(takePicturePath)};
            }
        }
        mUploadMsgArray.onReceiveValue(result);
        mUploadMsgArray = null;
    }

    /**
     * @return true on a large or extra-large screen
     */
    public boolean isTablet() {
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the display size in pixels
     */
    protected Point getDipSize() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    protected void forbidScreenCapture() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Cordova plugin bookkeeping; there is no Cordova. */
    protected void handleRequestCodeList(String operation, int requestCode, Object plugin) {
    }

    /** Cordova plugin bookkeeping; there is no Cordova. */
    protected void handleRequestCodeListForPermissions(String operation, int requestCode, Object plugin) {
    }

    /** Cordova clean-up of a tab; there is no Cordova. */
    protected void handleDestroy(SdeUiWidgetWebView widget) {
    }

    /** Loads the URL into the Cordova web view. */
    protected void loadUrlIntoView(SdeUiCordovaViewControllerPub controller, String url, boolean recreatePlugins) {
        if (controller != null && controller.getWebView() != null) {
            controller.getWebView().loadUrl(url);
        }
    }
}
