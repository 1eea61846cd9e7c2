package com.zenlabex.jp.sbrowser4android.offline;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * Holds whether the app works online or offline (bridge sdk.control/setonline?mode=...).
 * Offline, data sets are served from the offline store instead of the network.
 */
public class SdeOfflineModeRetention {
    private static final String TAG = "SdeOfflineModeRetention";

    private static volatile boolean sOnline = true;

    /** Back to online (app start). */
    public static void init() {
        sOnline = true;
    }

    /**
     * @param mode "online" / "true" / "1" for online, "offline" / "false" / "0" for offline;
     *             anything else leaves the mode as it is
     */
    public static void setOnline(String mode) {
        SdeCmnLogTrace.d(TAG, "setOnline#IN mode=" + mode);
        if ("online".equalsIgnoreCase(mode) || "true".equalsIgnoreCase(mode) || "1".equals(mode)) {
            sOnline = true;
        } else if ("offline".equalsIgnoreCase(mode) || "false".equalsIgnoreCase(mode) || "0".equals(mode)) {
            sOnline = false;
        } else {
            SdeCmnLogTrace.w(TAG, "setOnline# unknown mode " + mode);
        }
    }

    public static boolean isOnline() {
        return sOnline;
    }
}
