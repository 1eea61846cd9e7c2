/*
 * Shows a fixed, scrollable text listing of the bundled libraries, with each name on one line, its
 * licence on the next, and a blank line after. The text is built once in onCreate from LIBRARIES.
 * There is no layout resource, only a TextView inside a ScrollView.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlabex.jp.sbrowser4android.R;

/**
 * Lists the open source libraries the app uses, with their licences.
 */
public class SdeCntlOssCreditsActivity extends Activity {
    /**
     * These licence strings are shared by several LIBRARIES entries, so the wording is kept in one
     * place.
     */
    private static final String APACHE_2 = "Apache License, Version 2.0 (https://www.apache.org/licenses/LICENSE-2.0)";
    private static final String ANDROID_SDK = "Android Software Development Kit License (https://developer.android.com/studio/terms)";

    /** library, licence */
    private static final String[][] LIBRARIES = {
            {"AndroidX Core, Fragment, Biometric, DrawerLayout, Lifecycle, Collection, Annotation, Multidex, Security Crypto", APACHE_2},
            {"Firebase Cloud Messaging, Firebase Common", APACHE_2},
            {"Google Play Services Tasks, Basement", ANDROID_SDK},
            {"Google Play In-App Review, Play Core Common", ANDROID_SDK},
            {"ZXing Core", APACHE_2},
            {"ZXing Android Embedded", APACHE_2},
            {"Gson", APACHE_2},
            {"Apache Commons IO, Apache Commons Codec", APACHE_2},
            {"Apache HttpComponents Core 5", APACHE_2},
            {"Zip4j", APACHE_2},
            {"SQLCipher for Android", "BSD-style license (https://www.zetetic.net/sqlcipher/license/)"},
            {"Kotlin Standard Library", APACHE_2},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.oss_credits);
        StringBuilder text = new StringBuilder();
        // Each row is {library, licence}, and only indexes 0 and 1 are read, so every row needs at
        // least two elements.
        for (String[] library : LIBRARIES) {
            text.append(library[0]).append('\n').append(library[1]).append("\n\n");
        }
        // 16 dp of padding is converted to pixels and truncated. At density 2.5 this gives 40 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        // trim removes the trailing "\n\n" left by the last entry, so no blank space follows the
        // final licence.
        textView.setText(text.toString().trim());
        ScrollView scrollView = new ScrollView(this);
        // The single TextView sits in a ScrollView so that the whole list can still be reached on
        // short screens.
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
