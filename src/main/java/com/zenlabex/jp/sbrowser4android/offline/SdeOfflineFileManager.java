/*
 * Keeps offline copies of files the pages ask for, and answers reads of those copies and of local
 * files. callFunction maps a host ID and its parameters to a target file. A save downloads on one
 * background thread, then moves the bytes into place through a temporary file. A delete removes
 * the target on the calling thread. Both report a result code to the page's JavaScript callback on
 * the main thread. getDownloadData finds a saved copy by naming it the same way, and
 * getLocalContentsFromNative reads assets or plain file paths. The singleton's context is shared
 * state and is replaced by the application context of whichever widget last called.
 */
package com.zenlabex.jp.sbrowser4android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.data.SdeDataDownloadDelegate;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The offline file store (bridge hosts offline.configfile, offline.predownloadcontentsfile,
 * offline.layoutfile and offline.contentsfile).
 * <pre>
 * save?url=..&amp;callback=..   fetches url and keeps it in the host's folder
 * delete?url=..&amp;callback=.. deletes it
 * The callback gets RESULT_SUCCESSED, RESULT_GET_FAILED or RESULT_SAVE_FAILED (delete: RESULT_FAILED).
 * Folders (under files/offline/SMT): config, offlinefile, layout, each file named by its URL.
 * offline.contentsfile keeps the file at files/indelible/contents/&lt;name&gt;, served as offline:///&lt;name&gt;.
 * </pre>
 */
public class SdeOfflineFileManager {
    private static final String TAG = "SdeOfflineFileManager";

    private static final String PATH_SAVE = "save";
    private static final String PATH_DELETE = "delete";

    /**
     * Host IDs that getFile understands; any other ID gets no target file.
     */
    private static final int ID_OFFLINE_CONFIG = 9;
    private static final int ID_OFFLINE_FILE = 10;
    private static final int ID_OFFLINE_LAYOUT = 11;
    private static final int ID_OFFLINE_STORAGE = 13;

    /**
     * A URI path that starts with this prefix is opened from the APK assets with the prefix
     * stripped.
     */
    private static final String ASSET_PREFIX = SdeUiVarSpec.FILE_ASSET_PATH + "/";

    private static SdeOfflineFileManager sInstance = null;

    /**
     * A single thread runs saves one at a time in submit order, which keeps concurrent saves from
     * clashing on the one shared temporary file.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private Context mContext = null;

    private SdeOfflineFileManager() {
    }

    public static synchronized SdeOfflineFileManager getInstance() {
        if (sInstance == null) {
            sInstance = new SdeOfflineFileManager();
        }
        // Fills the context lazily in case the application context was not yet available when the
        // singleton was first created.
        if (sInstance.mContext == null) {
            sInstance.mContext = SdeDataApplication.getContext();
        }
        return sInstance;
    }

    public static synchronized SdeOfflineFileManager getInstance(SdeUiWidgetWebView widget) {
        SdeOfflineFileManager manager = getInstance();
        if (widget != null) {
            // The last widget's application context wins and is used by all later calls.
            manager.mContext = widget.getContext().getApplicationContext();
        }
        return manager;
    }

    /**
     * Runs a bridge path of an offline file host.
     *
     * @return False when the path or a required parameter is missing
     */
    public boolean callFunction(String path, int hostID, final SdeUiWidgetWebView widget, HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "callFunction#IN path=" + path + " host=" + hostID);
        if (widget != null) {
            mContext = widget.getContext().getApplicationContext();
        }
        final String url = params.get(SdeUiVarSpec.KEY_URL);
        final String callback = params.get(SdeUiVarSpec.KEY_CALLBACK);
        // Null when the host ID is unknown, when url is missing for a folder host, or when name is
        // missing for host 13, so delete needs these parameters too.
        final File target = getFile(hostID, url, params.get(SdeUiVarSpec.KEY_NAME));
        if (target == null) {
            SdeCmnLogTrace.w(TAG, "callFunction#OUT missing parameter");
            return false;
        }
        if (PATH_SAVE.equalsIgnoreCase(path)) {
            // Host 13 builds its target from name alone, so url can still be missing here.
            if (url == null) {
                return false;
            }
            // callFunction returns true at once; the page learns the outcome only through the
            // callback.
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    answer(widget, callback, save(url, target));
                }
            });
            return true;
        } else if (PATH_DELETE.equalsIgnoreCase(path)) {
            FileUtils.deleteQuietly(target);
            // Success is judged by whether the file still exists after deleting, so deleting a
            // file that was never saved also answers success.
            answer(widget, callback, target.exists() ? SdeUiVarSpec.RESULT_FAILED : SdeUiVarSpec.RESULT_SUCCESSED);
            return true;
        }
        SdeCmnLogTrace.w(TAG, "callFunction#OUT unknown path");
        return false;
    }

    /**
     * Offline copy of a data set's URL (saved before by the config, layout or pre-download host).
     *
     * @return the bytes, or null if none was saved
     */
    public byte[] getDownloadData(String name, String uri) {
        SdeCmnLogTrace.d(TAG, "getDownloadData#IN name=" + name + " url=" + uri);
        // Any name other than config or layout reads from the pre-download folder.
        int hostID = ID_OFFLINE_FILE;
        if (SdeUiVarSpec.NAME_SDK_CONFIG.equals(name)) {
            hostID = ID_OFFLINE_CONFIG;
        } else if (SdeUiVarSpec.NAME_SDK_LAYOUT.equals(name)) {
            hostID = ID_OFFLINE_LAYOUT;
        }
        File file = getFile(hostID, uri, null);
        try {
            return (file != null && file.isFile()) ? FileUtils.readFileToByteArray(file) : null;
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "getDownloadData#OUT failed", e);
            return null;
        }
    }

    /**
     * Reads a file: URI; file:///android_asset/... is read from the app's assets.
     *
     * @return the bytes, or null on failure
     */
    public byte[] getLocalContentsFromNative(String name, String uri) {
        SdeCmnLogTrace.d(TAG, "getLocalContentsFromNative#IN name=" + name + " url=" + uri);
        try {
            URI fileUri = new URI(uri);
            String path = fileUri.getPath();
            // For example, a path of ASSET_PREFIX + "www/a.html" opens the asset "www/a.html".
            if (path.startsWith(ASSET_PREFIX)) {
                try (InputStream in = mContext.getAssets().open(path.substring(ASSET_PREFIX.length()))) {
                    return IOUtils.toByteArray(in);
                }
            }
            // Any other path is read from the file system exactly as given.
            return FileUtils.readFileToByteArray(new File(path));
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "getLocalContentsFromNative#OUT failed", e);
            return null;
        }
    }

    private File getFile(int hostID, String url, String name) {
        if (hostID == ID_OFFLINE_STORAGE) {
            if (name == null || name.length() == 0) {
                return null;
            }
            return new File(SdeCmnSettingManagerPub.getContentsDirectory(mContext), name);
        }
        String folder;
        switch (hostID) {
        case ID_OFFLINE_CONFIG:
            folder = SdeUiVarSpec.FOLDER_NAME_CONFIG;
            break;
        case ID_OFFLINE_FILE:
            folder = SdeUiVarSpec.FOLDER_NAME_STORAGE;
            break;
        case ID_OFFLINE_LAYOUT:
            folder = SdeUiVarSpec.FOLDER_NAME_LAYOUT;
            break;
        default:
            return null;
        }
        if (url == null) {
            return null;
        }
        try {
            return new File(new File(getOfflineRoot(), folder), URLEncoder.encode(url, SdeUiVarSpec.ENCODE));
        } catch (Exception e) {
            return null;
        }
    }

    private File getOfflineRoot() {
        return new File(mContext.getFilesDir(), SdeUiVarSpec.FOLDER_NAME_OFFLINE);
    }

    /** Fetches url into target through a temporary file. */
    private int save(String url, File target) {
        byte[] data;
        try {
            data = SdeDataDownloadDelegate.download(new URL(url));
        } catch (Exception e) {
            // A malformed URL or a download exception counts the same as no data, which gives
            // RESULT_GET_FAILED.
            data = null;
        }
        if (data == null) {
            return SdeUiVarSpec.RESULT_GET_FAILED;
        }
        File temp = new File(getOfflineRoot(), SdeUiVarSpec.TEMP_FILE_NAME_OFFLINE);
        try {
            FileUtils.writeByteArrayToFile(temp, data);
            // Commons IO moveFile fails when the destination exists, so the old copy is removed
            // first; if the move then fails, no copy remains.
            FileUtils.deleteQuietly(target);
            FileUtils.moveFile(temp, target);
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "save# failed " + target, e);
            // Removes the partial temp file so the next save starts clean.
            FileUtils.deleteQuietly(temp);
            return SdeUiVarSpec.RESULT_SAVE_FAILED;
        }
        return SdeUiVarSpec.RESULT_SUCCESSED;
    }

    private static void answer(final SdeUiWidgetWebView widget, final String callback, final int result) {
        SdeCmnLogTrace.d(TAG, "answer# " + callback + " " + result);
        if (widget == null || callback == null) {
            return;
        }
        // Save results arrive on the executor thread, and the WebView must be driven from the main
        // thread, so the callback is always posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                widget.doJavaScript(callback, result);
            }
        });
    }
}
