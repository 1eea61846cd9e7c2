package com.zenlabex.jp.sbrowser4android.ui;

/**
 * State of the "now loading" display that pages show and hide through ui.screen.
 */
public class SdeUiNowLoading {
    /** true while the page asked for the loading display */
    public static boolean isLoadingPageShow = false;
}
