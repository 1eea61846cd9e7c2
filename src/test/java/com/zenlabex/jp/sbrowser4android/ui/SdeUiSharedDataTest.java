/*
 * Checks the bookmark store in SdeUiSharedData against the stock Application from the config. Two
 * bookmarks go in under distinct keys, and one is read back through the full key-to-URL map. The
 * other is removed and no longer resolves, and clearSP empties the store.
 */
package com.zenlabex.jp.sbrowser4android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdeUiSharedDataTest {

    @Test
    public void bookmarksStoredReadBackAndClearedOnLogout() {
        Context context = RuntimeEnvironment.getApplication();
        SdeUiSharedData.addBookmark(context, "20240101120000!!!Local", "http://127.0.0.1:8080/");
        SdeUiSharedData.addBookmark(context, "20240101120100!!!Other", "http://localhost:8080/");
        assertEquals("http://127.0.0.1:8080/",
                SdeUiSharedData.getBookmarkAllKey(context).get("20240101120000!!!Local"));
        SdeUiSharedData.removeBookmark(context, "20240101120100!!!Other");
        assertNull(SdeUiSharedData.getBookmarkUrl(context, "20240101120100!!!Other"));
        // clearSP is the logout step in the test name; afterwards getBookmarkAllKey still returns
        // a map, an empty one, since isEmpty is called on it directly.
        SdeUiSharedData.clearSP(context);
        assertTrue(SdeUiSharedData.getBookmarkAllKey(context).isEmpty());
    }
}
