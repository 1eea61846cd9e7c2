/*
 * Exercises the tab list screen opened from the top screen's menu, starting from two web view tabs
 * made in setup. Picking a card and handing the list's result back to the top screen makes that
 * tab the shown web view. Swiping a card closes its tab in the widget manager and removes the card
 * from the list.
 */
package com.zenlabex.jp.sbrowser4android.ui.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTabActivity;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTabActivityPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tab list opened from the top screen's menu: pick a tab, swipe a tab away. */
@RunWith(RobolectricTestRunner.class)
public class NavTabScrollerTest {

    private SdeCntlTopActivityPub top;
    private SdeUiWidgetWebView first;

    @Before
    public void twoTabs() {
        top = TopScreen.launch();
        // Kept before the add, so it is the tab behind card 0.
        first = top.getmWidgetWebView();
        // Index 0 adds a tab and makes it current, which is why getmWidgetWebView returns the
        // second tab afterwards.
        TopScreen.tapMenu(top, 0);              // add tab
        assertEquals(2, top.mWidgetManager.getWidgetList().size());
    }

    private SdeCntlTabActivityPub openTabList() {
        TopScreen.tapMenu(top, 1);              // tab list
        return TopScreen.started(SdeCntlTabActivityPub.class).get();
    }

    private static ViewGroup cards(SdeCntlTabActivity list) {
        // The scroller's single child holds one card per tab, in tab order.
        return (ViewGroup) ((ViewGroup) list.findViewById(R.id.scroller)).getChildAt(0);
    }

    @Test
    public void pickedTabIsShownOnTop() {
        SdeUiWidgetWebView second = top.getmWidgetWebView();
        SdeCntlTabActivityPub list = openTabList();
        assertEquals(2, cards(list).getChildCount());

        cards(list).getChildAt(0).performClick();
        // The pick takes effect only once the list's result reaches the top screen, so the checks
        // come after returnResult.
        TopScreen.returnResult(top, list, SdeCntlTabActivityPub.class);

        assertSame(first, top.getmWidgetWebView());
        assertEquals(View.VISIBLE, first.getVisibility());
        // The tab that is not picked stays in place but is hidden as GONE.
        assertEquals(View.GONE, second.getVisibility());
    }

    @Test
    public void swipedTabIsClosed() {
        SdeCntlTabActivityPub list = openTabList();
        View second = cards(list).getChildAt(1);
        // Card 1 belongs to the added tab, which was current when the list opened.
        TopScreen.swipe(list.findViewById(R.id.scroller), second);
        TopScreen.settle();

        assertEquals(1, top.mWidgetManager.getWidgetList().size());
        assertEquals(1, cards(list).getChildCount());
        list.onBackPressed();
        // Going back without a pick leaves the remaining first tab shown.
        TopScreen.returnResult(top, list, SdeCntlTabActivityPub.class);
        assertSame(first, top.getmWidgetWebView());
    }
}
