/*
 * Drives a bookmark from creation to deletion through the top screen and the bookmark list screen.
 * A page is loaded and bookmarked under a typed title. It is then picked from the list to load in
 * the current tab, and picked through the context menu to open in a second tab. Finally it is
 * renamed and deleted. Each visit builds the list screen anew with TopScreen.started, and its
 * result is handed back by hand with returnResult. The helpers ok and contextMenu act on whichever
 * dialog and list are current, so steps must keep the screen order.
 */
package com.zenlabex.jp.sbrowser4android.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bookmarks from the top screen's menu: save one, open it in the current and a new tab, edit and delete it. */
@RunWith(RobolectricTestRunner.class)
public class SdeCntBookmarkAdapterTest {

    /**
     * Loopback URL: the test only checks which URL the shadow WebView was last asked to load.
     */
    private static final String PAGE = "http://127.0.0.1:8080/page.html";

    /**
     * Confirms the newest dialog. A non-null title first replaces the bookmark title field's text.
     * Null skips the field, so the same helper serves the delete confirmation.
     */
    private static void ok(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (title != null) {
            ((EditText) dialog.findViewById(R.id.bookmark_title)).setText(title);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TopScreen.settle();
    }

    /**
     * Fires a context-menu item without a long press. The menu info names the first row (child 0,
     * position 0, id 0), and that is what the list screen reads to pick the bookmark.
     */
    private static void contextMenu(SdeCntlBookmarksListActivity list, int itemId) {
        final ListView rows = list.findViewById(R.id.BookmarksListActivity_List);
        list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(rows.getChildAt(0), 0, 0);
            }
        });
        TopScreen.settle();
    }

    @Test
    public void savedBookmarkOpensEditsAndDeletes() {
        SdeCntlTopActivityPub top = TopScreen.launch();
        top.getmWidgetWebView().loadUrl(PAGE);
        TopScreen.tapMenu(top, 3);                   // add bookmark
        ok("My page");

        TopScreen.tapMenu(top, 4);                   // bookmark list
        SdeCntlBookmarksListActivity list = TopScreen.started(SdeCntlBookmarksListActivity.class).get();
        ListView rows = list.findViewById(R.id.BookmarksListActivity_List);
        assertEquals("My page", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Moves the tab off PAGE, so the next assertion proves the row click reloaded it.
        top.getmWidgetWebView().loadUrl("about:blank");
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        TopScreen.returnResult(top, list, SdeCntlBookmarksListActivity.class);
        assertEquals(PAGE, shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());

        TopScreen.tapMenu(top, 4);
        list = TopScreen.started(SdeCntlBookmarksListActivity.class).get();
        contextMenu(list, 2);                        // open in new tab
        TopScreen.returnResult(top, list, SdeCntlBookmarksListActivity.class);
        // The test expects a second tab that is now current, so getmWidgetWebView returns it.
        assertEquals(2, top.mWidgetManager.getWidgetList().size());
        assertEquals(PAGE, shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());

        TopScreen.tapMenu(top, 4);
        list = TopScreen.started(SdeCntlBookmarksListActivity.class).get();
        contextMenu(list, 3);                        // edit
        ok("Renamed");
        // Keys end with "!!!" and the title, so the rename shows as the suffix of the only key.
        assertTrue(SdeUiSharedData.getBookmarkAllKey(list).keySet().iterator().next().endsWith("!!!Renamed"));

        // The list screen stays open after the edit, so the same activity serves the delete.
        contextMenu(list, 4);                        // delete
        ok(null);
        assertTrue(SdeUiSharedData.getBookmarkAllKey(list).isEmpty());
        // Storage and the list's adapter must both be empty.
        assertEquals(0, ((ListView) list.findViewById(R.id.BookmarksListActivity_List)).getCount());
    }
}
