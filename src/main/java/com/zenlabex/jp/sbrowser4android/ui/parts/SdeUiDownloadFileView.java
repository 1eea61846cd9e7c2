/*
 * Both entry points end in saveAndOpen. startDownloadAndViewer fetches the URL over HTTP on a new
 * thread and streams the body in, while saveBase64StringToBinary decodes an inline data URL on the
 * calling thread and passes the bytes in. saveAndOpen writes the file under the app's files
 * directory, records the stored name against the original name and MIME type in SdeUiSharedData,
 * and then posts openFile to the main looper. A failure on either path is logged and shown as a
 * toast. Each path also posts a check that closes the calling tab when it holds no page.
 * deleteAllDownloadFile removes every file that SdeAcFileList lists, together with its recorded
 * entry.
 */
package com.zenlabex.jp.sbrowser4android.ui.parts;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnDialog;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;
import com.zenlabex.jp.sde4sd.commons.aplcooperation.SdeAcFileList;
import com.zenlabex.jp.sde4sd.commons.aplcooperation.SdeAcFileOpener;
import com.zenlabex.jp.sde4sd.commons.aplcooperation.SdeAcResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * ファイルダウンロード<br/>
 * Saves a page's download into the download folder as "file_<time>[.ext]", records its original
 * name and MIME type, and offers it to a viewer app. May be called from the JavaScript bridge
 * thread: the network and file work runs off the UI thread, the UI work on it.
 */
public class SdeUiDownloadFileView {

    private static final String TAG = "SdeUiDownloadFileView";

    /**
     * Used as the Context for files, shared data and dialogs, and as the source of stored Basic
     * credentials and the security profile.
     */
    private final SdeCntlTopActivity mActivity;

    public SdeUiDownloadFileView(SdeCntlTopActivity activity) {
        mActivity = activity;
    }

    /**
     * URLのファイルをダウンロードして開く
     * @param widget ダウンロード元のウィジェット
     * @param params url, filename, filesize, mimetype, contentDisposition
     */
    public void startDownloadAndViewer(SdeUiWidgetWebView widget, HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "startDownloadAndViewer#IN params:" + params);
        final String url = params.get("url");
        final String fileName = params.get("filename");
        final String mimeType = params.get("mimetype");
        // The credentials are looked up here, on the calling thread, so the worker thread only
        // reads final locals.
        final String auth = getBasicAuth(url);
        // Posted to the main looper, so the tab may be closed before or while the download runs.
        closeEmptyWidgetWebView(widget);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    if (auth != null) {
                        connection.setRequestProperty("Authorization", "Basic " + auth);
                    }
                    // getResponseCode sends the request. Any status other than 200, for example
                    // 404 or 206, becomes an IOException and so ends in the error toast.
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP status " + status);
                    }
                    String type = mimeType;
                    // A MIME type from the caller wins; otherwise the header's parameters are cut
                    // off, so "text/html; charset=UTF-8" becomes "text/html".
                    if (type == null && connection.getContentType() != null) {
                        type = connection.getContentType().split(";")[0].trim();
                    }
                    InputStream in = connection.getInputStream();
                    try {
                        // Passing the stream and null bytes makes saveAndOpen copy the body in
                        // chunks instead of holding it in memory.
                        saveAndOpen(fileName, type, in, null);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    SdeCmnLogTrace.e(TAG, "startDownloadAndViewer# IOException", e);
                    showDownloadError();
                } finally {
                    // Runs on success and on failure, so the connection is released even after a
                    // non-200 status.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
        SdeCmnLogTrace.d(TAG, "startDownloadAndViewer#OUT");
    }

    /**
     * blob:のダウンロード（data URLのBase64部分）をファイルに保存して開く
     * @param widget ダウンロード元のウィジェット
     * @param params url, filename, mimetype, base64blob ("data:<mime>;base64,...")
     */
    public void saveBase64StringToBinary(SdeUiWidgetWebView widget, HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "saveBase64StringToBinary#IN url:" + params.get("url"));
        String dataUrl = params.get("base64blob");
        try {
            // Everything up to and including the first comma is dropped, so
            // "data:image/png;base64,iVBO..." decodes only "iVBO...". With no comma, indexOf gives
            // -1 and the whole string is decoded.
            byte[] data = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            saveAndOpen(params.get("filename"), params.get("mimetype"), null, data);
        } catch (IOException | RuntimeException e) {
            SdeCmnLogTrace.e(TAG, "saveBase64StringToBinary# Exception", e);
            showDownloadError();
        }
        // Runs after the save here, unlike the network path, because decoding and writing happen
        // on this thread.
        closeEmptyWidgetWebView(widget);
        SdeCmnLogTrace.d(TAG, "saveBase64StringToBinary#OUT");
    }

    /**
     * ダウンロードのためだけに開いたタブ（URLなし／about:blank）を閉じる
     * @param widget 対象ウィジェット
     */
    public static void closeEmptyWidgetWebView(final SdeUiWidgetWebView widget) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SdeCntlTopActivity activity = widget.getmActivity();
                String url = widget.getUrl();
                // A single remaining tab is never closed, so the screen always keeps one tab.
                if (activity == null || activity.mWidgetManager.getWidgetList().size() <= 1) {
                    return;
                }
                if (url == null || url.length() == 0 || "about:blank".equals(url)) {
                    SdeCmnLogTrace.d(TAG, "closeEmptyWidgetWebView# close " + widget.getWidgetName());
                    activity.closeTabWidgetQuietly(widget);
                }
            }
        });
    }

    /**
     * ダウンロードしたファイルを全て削除する
     * @param context コンテキスト
     */
    public static void deleteAllDownloadFile(Context context) {
        SdeCmnLogTrace.d(TAG, "deleteAllDownloadFile#IN");
        for (File file : SdeAcFileList.getFileList(context)) {
            // The recorded entry is removed even when the file delete then fails; that failure is
            // only logged.
            SdeUiSharedData.deleteDlFileMngInfo(context, file.getName());
            if (!file.delete()) {
                SdeCmnLogTrace.w(TAG, "deleteAllDownloadFile# cannot delete " + file.getName());
            }
        }
        SdeCmnLogTrace.d(TAG, "deleteAllDownloadFile#OUT");
    }

    /** ホストに保存されているBasic認証情報 */
    private String getBasicAuth(String url) {
        String host = Uri.parse(url).getHost();
        // The first entry whose name equals the URL's host exactly wins; a host with no entry
        // gives null and no Authorization header is sent.
        for (SdeCntlTopActivity.BasicAuthInfo info : mActivity.getmAuthList()) {
            if (info.getName() != null && info.getName().equals(host)) {
                return info.getValue().replaceAll("\\s", ""); // Base64.DEFAULT breaks lines every 76 chars
            }
        }
        return null;
    }

    /** ダウンロードフォルダに保存し、情報を記録してから開く */
    private void saveAndOpen(String originalName, final String mimeType, InputStream in, byte[] data) throws IOException {
        File folder = new File(mActivity.getFilesDir(), SdeUiVarSpec.FOLDER_NAME_DOWNLOAD);
        // mkdirs also creates missing parents. The directory check comes first so an existing
        // folder is not treated as a failure.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        if (originalName == null || originalName.length() == 0) {
            originalName = "download";
        }
        // The stored name comes from the current time to the millisecond rather than from the
        // page, so two downloads get distinct names unless they fall in the same millisecond.
        String name = "file_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        int dot = originalName.lastIndexOf('.');
        // Only the last extension is kept, and only when the dot is not the first character:
        // "a.tar.gz" gives ".gz", while ".profile" and "download" give none.
        if (dot > 0) {
            name += originalName.substring(dot);
        }
        final File file = new File(folder, name);
        OutputStream out = new FileOutputStream(file);
        try {
            if (data != null) {
                out.write(data);
            } else {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            out.close();
            file.delete();
            throw e;
        }
        out.close();
        // Recorded only after the file is fully written, under the stored name, which
        // deleteAllDownloadFile later uses as the key.
        SdeUiSharedData.setDlFileMngInfo(mActivity, name, originalName, mimeType);
        SdeCmnLogTrace.d(TAG, "saveAndOpen# saved " + name + " (" + originalName + ", " + mimeType + ")");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                openFile(file, mimeType);
            }
        });
    }

    /** ファイルを他アプリで開く（失敗時はファイル一覧と同じメッセージ） */
    private void openFile(File file, String mimeType) {
        // The post may run after the screen has started to finish; no dialog is shown then.
        if (mActivity.isFinishing()) {
            return;
        }
        SdeAcResult result = SdeAcFileOpener.openFile(mActivity, file, mimeType,
                mActivity.getmSecurityProfileParser().getAcDirectiveList());
        if (result == SdeAcResult.NOT_FOUND_APL) {
            SdeCmnDialog.showAlertDialog(mActivity, R.string.notice, R.string.error_msg_not_found_open_apl);
        } else if (result == SdeAcResult.OPEN_RESTRICTED_FILE) {
            SdeCmnDialog.showAlertDialog(mActivity, R.string.notice, R.string.error_msg_open_restricted_file);
        } else if (result != SdeAcResult.SUCCESS) {
            SdeCmnDialog.showAlertDialog(mActivity, R.string.error, R.string.error_msg_cannot_file_open_in_filelist);
        }
    }

    /** ダウンロード失敗のトースト */
    private void showDownloadError() {
        // Posted to the main looper because callers include the worker thread, and a Toast must be
        // shown from the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, R.string.error_download_file, Toast.LENGTH_LONG).show();
            }
        });
    }
}
