package com.zenlabex.jp.sbrowser4android.common;

import android.content.ContentResolver;
import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to detect the screen capture. Monitors the screenshot directory.<br/>
 * Files saved there are deleted immediately.
 */
public class SdeCmnScreenCapture implements SdeCmnSCListener {
    private static final String TAG = "SdeCmnScreenCapture";

    /**
     * Equals 32768, the value both observers compare against for the removed-watch (IN_IGNORED)
     * event.
     */
    private final int ignoredEvent = 0x8000;

    private static final String MSG_STOP = "FileObserver Stop";
    List<File> allFileList;
    SdeCmnSecurityProfileParser parser;
    FileObserver observerForScreenshots = null;
    FileObserver observerForPictures = null;
    private String screenPathForScreenshots = null;
    private String screenPathForPictures = null;
    private SdeCmnSCListenerMain scListener = null;
    private Context mContext = null;
    final Handler mHandler = new Handler();
    private List<String> fileNames = new ArrayList<>();

    protected boolean checkScreenShotFolder(Context context) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace(), "");
        boolean ret = true;
        // mkdirs() returns false when the directory already exists, so success is judged by
        // isDirectory() instead.
        File dir = new File(SdeUiSharedData.getScreenDir(context));
        dir.mkdirs();
        if (!dir.isDirectory()) {
            ret = false;
        }
        SdeCmnLogTrace.d(new Throwable().getStackTrace());
        return ret;
    }

    /**
     * Constructor
     */
    public SdeCmnScreenCapture(Context context) {
        super();
        this.mContext = context;
        // The directory is created up front so the watched path exists before watching starts; the
        // result is not checked here.
        checkScreenShotFolder(context);
    }

    /**
     * Start to monitor the directory
     */
    final public boolean startWatching() {
        // initScreenShotForScreenshots() creates scListener, so it must run before
        // scListener.start() below.
        initScreenShotForPictures();
        initScreenShotForScreenshots();
        scListener.start();
        return true;
    }

    /**
     * Stop to capture the screen
     */
    final public boolean stopWatching() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        // Nulling the listener makes a repeated stop a no-op; startWatching() creates a new
        // listener.
        if (scListener != null) {
            scListener.stopRunning();
            scListener = null;
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        return true;
    }

    /**
     * Return the screenshot directory path
     */
    private String getScreenShotPathForScreenshots() {
        // Cached on first use, so later changes to the shared screen directory are not picked up.
        if (screenPathForScreenshots == null) {
            screenPathForScreenshots = SdeUiSharedData.getScreenDir(mContext);
        }
        return screenPathForScreenshots;
    }

    /**
     * Return the parent directory of the screenshot directory
     */
    private String getScreenShotPathForPictures() {
        if (screenPathForPictures == null) {
            // The parent of the screenshot directory; getParent() gives null if the path has no
            // parent part.
            screenPathForPictures = new File(getScreenShotPathForScreenshots()).getParent();
        }
        return screenPathForPictures;
    }

    /**
     * Initialize ScreenListener for the screenshot directory.
     */
    final void initScreenShotForScreenshots() {
        SdeCmnLogTrace.d(TAG, "initScreenShotForScreenshots#IN");
        // Screenshot path
        final String SCREEN_PATH = getScreenShotPathForScreenshots();
        // Monitor call-back
        scListener = new SdeCmnSCListenerMain();
        scListener.setPath(SCREEN_PATH);
        scListener.setListener(this);
        SdeCmnLogTrace.d(TAG, "initScreenShotForScreenshots#OUT");
    }

    /**
     * Hook for monitoring the pictures directory; only logs.
     */
    final void initScreenShotForPictures() {
        SdeCmnLogTrace.d(TAG, "initScreenShotForPictures#IN");
        SdeCmnLogTrace.d(TAG, "initScreenShotForPictures#OUT");
    }

    /**
     * Get screen shots file path list
     */
    final void getFileList() {
        SdeCmnLogTrace.d(TAG, "getFileList#IN");
        // Replaced on each call, so deleteFile receives only the files from this scan.
        allFileList = new ArrayList<>();
        File f = new File(getScreenShotPathForScreenshots());
        searchFiles(f);
        SdeCmnLogTrace.d(TAG, "getFileList#OUT");
    }

    /**
     * Search all files under Path
     *
     * @param f file object
     */
    private void searchFiles(File f) {
        SdeCmnLogTrace.d(TAG, "searchFiles#IN");
        if (f == null) {
            SdeCmnLogTrace.e(TAG, "searchFiles#f == null");
            return;
        }
        // Walks subdirectories recursively; listFiles() gives null when the directory cannot be
        // read, and that branch is skipped.
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    searchFiles(file);
                }
            }
        } else {
            SdeCmnLogTrace.d(TAG, "searchFiles#FileName = " + f.getName());
            // fileNames is only appended to and is not reset by getFileList().
            fileNames.add(f.getName());
            allFileList.add(f);
        }
        SdeCmnLogTrace.d(TAG, "searchFiles#OUT");
    }

    /**
     * Delete the screen capture files and their entries in the media database.
     *
     * @param list file list
     */
    final void deleteFile(List<File> list) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        if (list == null) {
            SdeCmnLogTrace.e(TAG, "deleteFile#list == null");
            return;
        }
        if (list.size() > 0) {
            for (File file : list) {
                if (!file.isDirectory()) {
                    SdeCmnLogTrace.d(TAG, "file delete " + file.getName());
                    // The media row is removed while its DATA path still matches; fewer than one
                    // removed row is only logged, and the file is still deleted.
                    int rows = removeThumb(file.getPath());
                    if (rows < 1) {
                        SdeCmnLogTrace.w(TAG, "removeThumb#rows == " + rows);
                    }
                    boolean result = file.delete();
                    // A failed delete is only logged; the remaining files are still processed.
                    if (!result) {
                        SdeCmnLogTrace.w(TAG, "file.delete() == false");
                    }
                }
            }
            // Posted through the Handler so the toast runs on the creating thread's looper.
            // Observer callbacks arrive on another thread. It is posted once per non-empty list,
            // even if every delete failed.
            mHandler.post(mUpdateResults);
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Shows a toast telling that the screen capture was deleted.
     */
    final Runnable mUpdateResults = () -> {
        Toast.makeText(mContext, mContext.getString(R.string.delete_screencapture), Toast.LENGTH_SHORT).show();
        SdeCmnLogTrace.d(new Throwable().getStackTrace());
    };

    /**
     * Create the screenshot directory and check that it exists.
     */
    final boolean checkScreenPath() {
        SdeCmnLogTrace.d(TAG, "checkScreenPath#IN");
        File file = new File(getScreenShotPathForScreenshots());
        // This recreates the directory if it was removed while being watched.
        file.mkdirs();
        if (!file.isDirectory()) {
            SdeCmnLogTrace.e(TAG, "checkScreenPath#Not Found");
            return false;
        }
        SdeCmnLogTrace.d(TAG, "checkScreenPath#OUT");
        return true;
    }

    /**
     * Delete the media entry whose file path is "path"
     * @param path file path
     * @return Deleted row count
     */
    private int removeThumb(String path) {
        // -1 for a null or empty path, which the caller's rows < 1 check also covers.
        if (path == null || path.length() == 0) {
            return -1;
        }
        ContentResolver cr = mContext.getContentResolver();
        // Matches the DATA column exactly and returns the number of removed rows, 0 when no entry
        // matched.
        return cr.delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?",
                new String[]{path});
    }

    /**
     * Called with the files found in the monitored directory; deletes them.
     */
    @Override
    public void onChangeValue(File[] files) {
        // A null array throws here before deleteFile's null check is reached.
        deleteFile(Arrays.asList(files));
    }

}
