package com.zenlabex.jp.sbrowser4android.appblock;

import java.util.List;

/**
 * Told by the observe service when a forbidden app may have come to the foreground.
 */
public interface SdeActivityStartingListener {
    /**
     * @param pids pids of running forbidden processes
     * @param useAccessibility true when the app reported on top is in the block list
     */
    void onActivityStarting(List<Integer> pids, boolean useAccessibility);
}
