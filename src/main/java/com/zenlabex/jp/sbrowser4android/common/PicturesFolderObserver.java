/*
 * Watches a directory only for the loss of its own watch, then stops and clears both observers
 * kept on the shared SdeCmnScreenCapture. It retries setup only if checkScreenPath confirms the
 * screenshot directory exists again. Those observer fields are package-private on that object, so
 * this class reads and clears them directly.
 */
package com.zenlabex.jp.sbrowser4android.common;

import android.os.FileObserver;

class PicturesFolderObserver extends FileObserver {

    final SdeCmnScreenCapture screenCapture;

    PicturesFolderObserver(SdeCmnScreenCapture screenCapture, String path, int mask) {
        super(path, mask);
        this.screenCapture = screenCapture;
    }

    @Override
    public void onEvent(int event, String path) {
        SdeCmnLogTrace.d("SdeCmnScreenCapture", "initScreenShotForPictures#event = " + event);
        // Cases match exact event values, so a value carrying extra bits falls through to default
        // and is ignored.
        switch (event) {
        case FileObserver.DELETE_SELF:
        case FileObserver.MOVE_SELF:
        // watch removed (IN_IGNORED)
        case 32768: {
            /* IF MONITORING DIRECTORY ITSELF LOST */
            if (this.screenCapture.observerForPictures != null) {
                // Stopped and set to null first, so the retried setup does not leave an old watch
                // active.
                this.screenCapture.observerForPictures.stopWatching();
                this.screenCapture.observerForPictures = null;
                SdeCmnLogTrace.d("SdeCmnScreenCapture", "FileObserver Stop");
            }
            if (this.screenCapture.observerForScreenshots != null) {
                this.screenCapture.observerForScreenshots.stopWatching();
                this.screenCapture.observerForScreenshots = null;
                SdeCmnLogTrace.d("SdeCmnScreenCapture", "FileObserver Stop");
            }

            /* MONITORING STARTS AGAIN */
            try {
                // checkScreenPath recreates the directory with mkdirs; if it still is not a
                // directory, nothing restarts and both fields stay null.
                if (this.screenCapture.checkScreenPath()) {
                    this.screenCapture.initScreenShotForPictures();
                    this.screenCapture.initScreenShotForScreenshots();
                    this.screenCapture.observerForPictures.startWatching();
                    this.screenCapture.observerForScreenshots.startWatching();
                }
            } catch (Exception e) {
                SdeCmnLogTrace.e("SdeCmnScreenCapture", e.getMessage());
            }
            break;
        }
        default:
            break;
        }
    }
}
