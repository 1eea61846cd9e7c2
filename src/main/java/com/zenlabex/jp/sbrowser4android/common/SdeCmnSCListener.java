package com.zenlabex.jp.sbrowser4android.common;

import java.io.File;

/**
 * Receives the files found in the watched screenshot directory.
 */
public interface SdeCmnSCListener {
    /**
     * @param files files found in the directory, never null
     */
    void onChangeValue(File[] files);
}
