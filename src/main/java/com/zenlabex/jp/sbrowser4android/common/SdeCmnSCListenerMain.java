package com.zenlabex.jp.sbrowser4android.common;

import java.io.File;

/**
 * Polls the screenshot directory and hands the files found there to the listener until
 * stopRunning() is called. The listener deletes them, so a file found is a new one.
 */
public class SdeCmnSCListenerMain extends Thread {
    private static final String TAG = "SdeCmnSCListenerMain";
    private static final long INTERVAL_MS = 500;

    private volatile boolean running = true;
    private String path;
    private SdeCmnSCListener listener;

    public void setPath(String path) {
        this.path = path;
    }

    public void setListener(SdeCmnSCListener listener) {
        this.listener = listener;
    }

    public void stopRunning() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        SdeCmnLogTrace.d(TAG, "run#IN " + path);
        while (running) {
            File[] files = new File(path).listFiles(File::isFile);
            if (files != null && files.length > 0) {
                try {
                    listener.onChangeValue(files);
                } catch (RuntimeException e) {
                    SdeCmnLogTrace.e(TAG, "run# onChangeValue", e);
                }
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        SdeCmnLogTrace.d(TAG, "run#OUT");
    }
}
