package com.zenlabex.jp.sbrowser4android.ui;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registry of one screen's tabs (in tab order) and of the native parts created by its pages.
 */
public class SdeUiWidgetManager {
    private final List<String> mNames = new ArrayList<String>();
    private final List<SdeUiWidgetWebView> mWidgets = new ArrayList<SdeUiWidgetWebView>();
    private final HashMap<String, SdeUiViewManager> mParts = new HashMap<String, SdeUiViewManager>();

    /**
     * Adds a tab at the end.
     */
    public void setWidget(String name, SdeUiWidgetWebView widget, SdeUiWidgetWebView parent) {
        mNames.add(name);
        mWidgets.add(widget);
    }

    public SdeUiWidgetWebView getWidget(String name) {
        int index = getWidgetIndex(name);
        return index < 0 ? null : mWidgets.get(index);
    }

    public boolean isWidget(String name) {
        return getWidgetIndex(name) >= 0;
    }

    /**
     * @return the tabs in tab order
     */
    public List<SdeUiWidgetWebView> getWidgetList() {
        return mWidgets;
    }

    /**
     * @return the tab position of the named tab, -1 if absent
     */
    public int getWidgetIndex(String name) {
        return name == null ? -1 : mNames.indexOf(name);
    }

    /**
     * @return the tab at the position, null if out of range
     */
    public SdeUiWidgetWebView getWidgetIndex(int index) {
        return (index < 0 || index >= mWidgets.size()) ? null : mWidgets.get(index);
    }

    public void deleteWidgetIndex(int index) {
        mNames.remove(index);
        mWidgets.remove(index);
    }

    /**
     * Destroys and removes every tab and part.
     */
    public void deleteAllWidget() {
        for (SdeUiViewManager part : mParts.values()) {
            part.destroy();
        }
        mParts.clear();
        for (SdeUiWidgetWebView widget : mWidgets) {
            if (widget.getParent() instanceof ViewGroup) {
                ((ViewGroup) widget.getParent()).removeView(widget);
            }
            widget.destroy();
        }
        mNames.clear();
        mWidgets.clear();
    }

    /**
     * Clears the cache of every tab.
     */
    public void clearAllWidgetCache(Context context) {
        for (SdeUiWidgetWebView widget : mWidgets) {
            widget.clearCache(true);
        }
    }

    public void setPartsOrDevice(String name, SdeUiViewManager part) {
        mParts.put(name, part);
    }

    public SdeUiViewManager getPartsOrDevice(String name) {
        return mParts.get(name);
    }

    public void deletePartsOrDevice(String name) {
        mParts.remove(name);
    }
}
