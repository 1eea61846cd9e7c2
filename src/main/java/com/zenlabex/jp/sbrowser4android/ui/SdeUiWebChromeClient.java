/*
 * Connects WebView browser events to the top activity that owns it, and drives tabs, toolbar, file
 * upload and permissions from those events. For a file upload, the page's callback is stored on
 * the activity, and then either a camera permission request or a chooser offering camera and
 * gallery is started; the result comes back to the activity under FILECHOOSER_RESULTCODE. Popup
 * windows open as new tabs, and window closes remove tabs. Progress updates from the visible tab
 * switch the progress bar and the reload, cancel and delete buttons. Geolocation prompts and other
 * page permission requests go to the activity's permission handling, and a static flag shared by
 * all instances decides whether console messages are logged.
 */
package com.zenlabex.jp.sbrowser4android.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiCustomEditText;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SdeUiWebChromeClient extends WebChromeClient {

    /**
     * Set once in the constructor; every callback except onShowFileChooser uses it without a null
     * check, so the client needs a non-null activity.
     */
    private SdeCntlTopActivity mActivity = null;
    /**
     * Request code for the chooser activity, so its result can be told apart from other results
     * reaching the activity.
     */
    public final static int FILECHOOSER_RESULTCODE = 2;
    private final static String TAG = "SdeUiWebChromeClient";
    private final static String DEBUG_MODE = "DebugMode";

    /**
     * Static, so one setDebugMode call affects every instance of this client.
     */
    private static boolean debugMode = false;

    /**
     * constructor
     * @param activity
     */
    public SdeUiWebChromeClient(SdeCntlTopActivity activity){
        mActivity = activity;
    }

    /**
     * ファイル選択（capture指定あり）
     * @param uploadMsg
     * @param acceptType
     * @param capture
     */
    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
        // The capture argument is dropped, and the two-argument overload only logs, so this path
        // never opens a chooser.
        openFileChooser(uploadMsg,acceptType);
    }

    /**
     * ファイル選択
     *
     * @param webView
     * @param filePathCallback
     * @param fileChooserParams
     * @return
     */
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // The method returns true even when no activity is set, which tells WebView that the app
        // owns the request.
        if ( mActivity != null ) {
            // The callback is stored before any permission request or chooser is started, so a
            // later result handler on the activity can deliver the chosen URIs; fileChooserParams
            // is not read.
            mActivity.mUploadMsgArray = filePathCallback;
            // カメラ権限チェック
            if ( ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                // With the camera permission missing, only the permission request is made here and
                // no chooser opens; the stored callback stays on the activity.
                ActivityCompat.requestPermissions(
                        mActivity, new String[]{Manifest.permission.CAMERA},SdeCntlTopActivity.REQUEST_CAMERA);
            } else {
                openCaptureChooser(mActivity);
            }
        }
        SdeCmnLogTrace.d("SdeUiWebChromeClient", "openFileChooser#OUT");
        return true;
    }

    /**
     * ファイル選択（acceptType指定あり）
     * @param uploadMsg
     * @param acceptType
     */
    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
        // Only logs; neither uploadMsg nor acceptType is used.
        SdeCmnLogTrace.d("SdeUiWebChromeClient", "openFileChooser#IN");
    }

    /**
     * ファイル選択
     * @param uploadMsg
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg){
        SdeCmnLogTrace.d("SdeUiWebChromeClient", "openFileChooser#IN");
        // Passes an empty accept type, so this call also ends up only logging.
        openFileChooser(uploadMsg,"");
        SdeCmnLogTrace.d("SdeUiWebChromeClient", "openFileChooser#OUT");
    }

    /**
     * 選択画面起動（ダイアログが表示される）
     * @param activity
     */
    public static void openCaptureChooser(SdeCntlActivity activity) {
        // Static so it can run with any SdeCntlActivity, not only the one held by an instance.
        if (activity != null) {
            Intent[] extraIntents;
            // カメラ
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 保存先のFile objectを生成
            File file = new File(activity.getExternalCacheDir(), "output_image.jpg");
            // The file is deleted and recreated so each capture starts from an empty file at the
            // same fixed name; an IOException is only printed, and the intent is still built.
            try {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // FileProvider.getUriForFile throws IllegalArgumentException unless this authority
            // matches a provider that covers the external cache directory.
            Uri outputFileUri = FileProvider.getUriForFile(activity, "com.zenlabex.jp.sde4sd.upload", file);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    outputFileUri);
            // Lets the camera app read the content URI it was given.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 撮影画像の保存先URIを保持
            activity.takePicturePath = outputFileUri.toString();

            // ギャラリー起動用のインテントを生成
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            String chooserTitle = activity.getResources().getString(R.string.file_chooser_en);
            // Only ja_JP (JAPAN) or plain ja (JAPANESE) get the Japanese title; ja with any other
            // country, or any other language, keeps the English one.
            if(Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE)) {
                chooserTitle = activity.getResources().getString(R.string.file_chooser_jp);
            }
            // The camera intent becomes an initial intent, so it is listed in the chooser next to
            // the apps that handle the gallery intent.
            extraIntents = new Intent[]{cameraIntent};
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            // ギャラリー選択のIntentのセット
            chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
            // ダイアログタイトルのセット
            chooserIntent.putExtra(Intent.EXTRA_TITLE, chooserTitle);
            // カメラ選択のセット
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            // インテントの起動
            activity.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        } else {
            SdeCmnLogTrace.w(TAG,"openFileChooser# mActivity=null");
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        SdeCmnLogTrace.d(TAG, "onCreateWindow#IN userGesture = " + isUserGesture);
        // WebView supplies a WebViewTransport in resultMsg.obj; the new window's WebView must be
        // set on it before the message is sent.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        // If no tab can be added, returning false tells WebView that no window was created and
        // resultMsg is not sent.
        if (!mActivity.addTabWidgetNoLoadURL()) {
            SdeCmnLogTrace.d(TAG, "onCreateWindow#OUT false");
            return false;
        }
        mActivity.refreshDispStatusToolBar();
        // getmWidgetWebView is read only after the tab is added, and sendToTarget then lets
        // WebView load the popup into that view.
        transport.setWebView(mActivity.getmWidgetWebView());
        resultMsg.sendToTarget();
        SdeCmnLogTrace.d(TAG, "onCreateWindow#OUT true");
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // When debug mode is off, returning true marks the message as handled, so WebView's
        // default console logging is skipped.
        if(debugMode) {
            return super.onConsoleMessage(consoleMessage);
        } else {
            return true;
        }
    }

    // プログレスバーのセットアップ用
    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        SdeCmnLogTrace.d(TAG, "onProgressChanged#IN newProgress = " + newProgress);
        super.onProgressChanged(webView, newProgress);

        // Progress from a tab that is not the activity's current WebView is ignored, so background
        // loads never move the progress bar.
        if(!mActivity.getmWidgetWebView().equals(webView)) {
            SdeCmnLogTrace.d(TAG, "onProgressChanged#OUT background webview");
            return;
        }

        if(mActivity.mWidgetWebView != null) {
            mActivity.mProgressBar.setAlpha(1.0f);
            mActivity.mProgressBar.setVisibility(View.VISIBLE);
            mActivity.mProgressBar.setProgress(newProgress);

            // When the reload button is configured (value 1), buttons are made INVISIBLE and keep
            // their layout space; otherwise GONE removes them from the layout.
            if (mActivity.getmSecurityProfileParser().getDispf_reload_btn() == 1) {
                mActivity.mImageBtnReload.setVisibility(View.INVISIBLE);
                mActivity.mImageBtnDeleteUrl.setVisibility(View.INVISIBLE);
            } else {
                mActivity.mImageBtnDeleteUrl.setVisibility(View.GONE);
            }
            mActivity.mImageBtnCancelLoad.setVisibility(View.VISIBLE);

            // Loading counts as finished only when newProgress equals the bar's max, for example
            // 100 against a default max of 100; the bar is then hidden and, if configured, reload
            // is shown again.
            if (newProgress == mActivity.mProgressBar.getMax()) {
                mActivity.mProgressBar.setAlpha(0f);
                mActivity.mProgressBar.setVisibility(View.INVISIBLE);
                if (mActivity.getmSecurityProfileParser().getDispf_reload_btn() == 1) {
                    mActivity.mImageBtnCancelLoad.setVisibility(View.INVISIBLE);
                    mActivity.mImageBtnDeleteUrl.setVisibility(View.INVISIBLE);
                    mActivity.mImageBtnReload.setVisibility(View.VISIBLE);
                } else {
                    mActivity.mImageBtnCancelLoad.setVisibility(View.GONE);
                    mActivity.mImageBtnDeleteUrl.setVisibility(View.GONE);
                    mActivity.mImageBtnReload.setVisibility(View.GONE);
                }
            }
        }
        SdeCmnLogTrace.d("SdeUiWebChromeClient", "onProgressChanged#OUT");
    }

    /**
     * タイトル取得
     * @param webView
     * @param title
     */
    @Override
    public void onReceivedTitle(WebView webView, String title) {
        SdeCmnLogTrace.d("SdeUiWebChromeClient", "onReceivedTitle#IN title = " + title);
        // The title is stored statically on the edit text without checking which tab sent it, and
        // the toolbar is then redrawn.
        SdeUiCustomEditText.setTitle(title);
        mActivity.refreshDispStatusToolBar();
        SdeCmnLogTrace.d("SdeUiWebChromeClient", "onReceivedTitle#OUT");
    }

    @Override
    public void onCloseWindow(WebView window) {
        SdeCmnLogTrace.d(TAG, "onCloseWindow#IN");
        // The cast means every window that WebView closes must be an SdeUiWidgetWebView; any other
        // type throws ClassCastException.
        mActivity.closeTabWidgetQuietly((SdeUiWidgetWebView)window);
        SdeCmnLogTrace.d(TAG, "onCloseWindow#OUT");
    }

    public static void setDebugMode(String sMode){
        SdeCmnLogTrace.d(TAG, "setDebugMode#IN");

        // The match ignores case, so "debugmode" also enables it; null or any other string
        // disables it.
        if(DEBUG_MODE.equalsIgnoreCase(sMode)) {
            debugMode = true;
        } else {
            debugMode = false;
        }
        SdeCmnLogTrace.d(TAG, "setDebugMode#OUT " + String.valueOf(debugMode));
    }


    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        GeoPermissionRequest request = new GeoPermissionRequest(origin, callback);
        // Only the GPS provider is checked, so with GPS off the origin is denied even if other
        // location providers are on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            request.deny();
        } else {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Already granted: allow the origin with retain=false, so WebView does not
                // remember the decision and will prompt again.
                callback.invoke(origin, true, false);
            } else {
                // A fresh wrapper is passed, so the activity's generic page-permission flow can
                // answer through grant or deny; the local request above is used only on the deny
                // path.
                mActivity.requestPermissionsForPage(new GeoPermissionRequest(origin, callback), false);
            }
        }
    }

    /**
     * Adapts a geolocation prompt to the PermissionRequest shape; grant ignores its resources
     * argument and always allows, and both grant and deny use retain=false.
     */
    private static class GeoPermissionRequest extends PermissionRequest {
        private String mOrigin;
        private GeolocationPermissions.Callback mCallback;
        public GeoPermissionRequest(String origin, GeolocationPermissions.Callback callback) {
            mOrigin = origin;
            mCallback = callback;
        }
        @Override
        public android.net.Uri getOrigin(){
            return Uri.parse(mOrigin);
        }

        @Override
        public String[] getResources(){
            // A custom label rather than one of PermissionRequest's RESOURCE_* values, so a
            // handler can tell geolocation requests apart from requests made by web content.
            return new String[] { "RESOURCE_GEO" };
        }

        @Override
        public void grant(String[] resources){
            mCallback.invoke(mOrigin, true, false);
        }

        @Override
        public void deny(){
            mCallback.invoke(mOrigin, false, false);
        }
    }

    /**
     * Asynch. callback which demands the app to handle PermissionRequests.
     * Call PermissionRequest#grant(),PermissionRequest#deny() appropriatly.
     * Note, that #grant() should only be called for resources protected by
     * the Android permissions model, if such an Android permission exists.
     * For example for #RESOURCE_VIDEO_CAPTURE the Camera permission should
     * be declared in the manifest.
     * By default weview denies all access to protected resources.
     * If this callback is not overwritten, it denies access automatically.
     * #onPermissionRequest needs to be overwritten to grant access.
     *
     * @param request the #PermissionRequest from current web content
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        SdeCmnLogTrace.d(TAG, "onPermissionRequest#IN");
        // Every page request goes to the activity unchanged; per the contract above, grant or deny
        // must be called there.
        mActivity.requestPermissionsForPage(request);
        SdeCmnLogTrace.d(TAG, "onPermissionRequest#OUT");
    }

    /**
     * ビデオの既定ポスター画像
     * 画像自体は目に見えないほど透明
     * @return
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        // A new bitmap is allocated on each call (10 × 10 pixels × 4 bytes = 400 bytes), and
        // returning it instead of null makes WebView show it as the poster.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }
}
