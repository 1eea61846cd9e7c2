/*
 * Stores and returns a text version for each name the page asks about, one small file per name
 * under the app's files directory. callFunction checks its inputs first, then builds the file path
 * from the URL-encoded name, then branches on the path. "set" writes the version and calls back
 * with a result code. "get" reads the version, or uses an empty string when no file exists, and
 * calls back with it. The singleton holds no state, so every call works directly on the files.
 */
package com.zenlabex.jp.sbrowser4android.offline;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Versions of the offline files, one per name (bridge host offline.filemanager), kept in
 * files/offline/SMT/version.
 * <pre>
 * set?name=..&amp;version=..&amp;callback=.. callback(RESULT_SUCCESSED or RESULT_SAVE_FAILED)
 * get?name=..&amp;callback=..            callback('version'), '' when none is kept
 * </pre>
 */
public class SdeOfflineVersionManager {
    private static final String TAG = "SdeOfflineVersionManager";

    private static final String PATH_SET = "set";
    private static final String PATH_GET = "get";

    /**
     * Created on first use by getInstance; the instance carries no fields, so sharing it across
     * tabs shares nothing but the method.
     */
    private static SdeOfflineVersionManager sInstance = null;

    private SdeOfflineVersionManager() {
    }

    /**
     * synchronized so that two callers arriving at once cannot create two instances.
     */
    public static synchronized SdeOfflineVersionManager getInstance() {
        if (sInstance == null) {
            sInstance = new SdeOfflineVersionManager();
        }
        return sInstance;
    }

    /**
     * @return False when the path or a required parameter is missing
     */
    public boolean callFunction(String path, SdeUiWidgetWebView widget, HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "callFunction#IN path=" + path);
        String name = params.get(SdeUiVarSpec.KEY_NAME);
        String callback = params.get(SdeUiVarSpec.KEY_CALLBACK);
        // A missing widget, name or callback returns false before anything else happens, so the
        // page gets no callback at all in that case.
        if (widget == null || name == null || name.length() == 0 || callback == null) {
            SdeCmnLogTrace.w(TAG, "callFunction#OUT missing parameter");
            return false;
        }
        File file;
        try {
            // URL-encoding keeps a name such as "a/b" as the single file name "a%2Fb" inside the
            // version folder. An encoding failure ends the call with false and no callback.
            file = new File(new File(new File(widget.getContext().getFilesDir(), SdeUiVarSpec.FOLDER_NAME_OFFLINE),
                    SdeUiVarSpec.FOLDER_NAME_VERSION), URLEncoder.encode(name, SdeUiVarSpec.ENCODE));
        } catch (Exception e) {
            return false;
        }
        if (PATH_SET.equalsIgnoreCase(path)) {
            String version = params.get(SdeUiVarSpec.KEY_VERSION);
            if (version == null) {
                return false;
            }
            int result = SdeUiVarSpec.RESULT_SUCCESSED;
            try {
                // FileUtils creates missing parent folders, so the first set works before the
                // folder exists; any earlier version is replaced.
                FileUtils.writeStringToFile(file, version, StandardCharsets.UTF_8);
            } catch (Exception e) {
                SdeCmnLogTrace.w(TAG, "callFunction# save failed", e);
                result = SdeUiVarSpec.RESULT_SAVE_FAILED;
            }
            // The page is called back even when saving failed; only the result code tells the two
            // cases apart.
            widget.doJavaScript(callback, result);
            return true;
        } else if (PATH_GET.equalsIgnoreCase(path)) {
            String version = "";
            try {
                // A name that was never set has no file, so the page receives ''. A read error is
                // logged and also yields ''.
                if (file.isFile()) {
                    version = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                SdeCmnLogTrace.w(TAG, "callFunction# read failed", e);
            }
            // Backslashes are escaped before quotes so the value fits in a single-quoted
            // JavaScript string: it's becomes it\'s. Escaping in the other order would double the
            // backslash that was just added.
            widget.doJavaScript(callback, true, version.replace("\\", "\\\\").replace("'", "\\'"));
            return true;
        }
        SdeCmnLogTrace.w(TAG, "callFunction#OUT unknown path");
        return false;
    }
}
