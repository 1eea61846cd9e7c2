package com.zenlabex.jp.sbrowser4android.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The address bar. Also holds the title of the page shown in the current tab.
 */
public class SdeUiCustomEditText extends EditText {
    private static final String GOOGLE_SEARCH_URL = "https://www.google.com/search?q=";

    /** title of the current page */
    private static String sTitle = null;

    public SdeUiCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setTitle(String title) {
        sTitle = title;
    }

    public static String getTitle() {
        return sTitle;
    }

    /**
     * Hides the soft keyboard.
     */
    public void hideKeybord() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * @return the typed address, with "http://" added when it has no scheme
     */
    public String complementUrl() {
        String url = getText().toString().trim();
        if (url.contains("://") || url.startsWith("about:") || url.startsWith("file:")
                || url.startsWith("javascript:") || url.startsWith("data:")) {
            return url;
        }
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        return "http://" + url;
    }

    /**
     * @return a Google search URL for the typed text
     */
    public String createGoogleSearchUrl() {
        try {
            return GOOGLE_SEARCH_URL + URLEncoder.encode(getText().toString().trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return GOOGLE_SEARCH_URL;
        }
    }
}
