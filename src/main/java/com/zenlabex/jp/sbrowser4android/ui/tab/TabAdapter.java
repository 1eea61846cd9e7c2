/*
 * Supplies the tab list with one card per browser widget. Count and item lookups go straight to
 * the widget manager by position, so list positions follow the manager's widget order. Each
 * getView call builds a new card: a one-line title, falling back to the URL, above the widget's
 * screenshot. A tap on a card asks the tab activity to select that position unless the shared
 * isRemoving flag is set.
 */
package com.zenlabex.jp.sbrowser4android.ui.tab;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTabActivity;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetManager;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

/**
 * タブ一覧のアダプター<br/>
 * One card per tab of the widget manager: the tab's title over its thumbnail. Tapping a card
 * selects that tab.
 */
public class TabAdapter extends BaseAdapter {

    private static final String TAG = "TabAdapter";

    /** タブ削除中フラグ（削除中は戻るキーを無視する） */
    public static boolean isRemoving = false;

    private final SdeCntlTabActivity mActivity;
    private final SdeUiWidgetManager mWidgetManager;

    public TabAdapter(SdeCntlTabActivity activity, SdeUiWidgetManager widgetManager) {
        mActivity = activity;
        mWidgetManager = widgetManager;
    }

    @Override
    public int getCount() {
        return mWidgetManager.getWidgetList().size();
    }

    @Override
    public Object getItem(int position) {
        return mWidgetManager.getWidgetIndex(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a tab's id changes when a tab before it is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SdeCmnLogTrace.d(TAG, "getView#IN position:" + position);
        SdeUiWidgetWebView widget = mWidgetManager.getWidgetIndex(position);
        // 4 dp converted to pixels for the current screen density; at density 2.0 the padding is 8
        // px on each side.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                mActivity.getResources().getDisplayMetrics());

        LinearLayout card = new LinearLayout(mActivity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.LTGRAY);
        card.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(mActivity);
        String text = widget.getTitle();
        // A tab whose title is null or empty shows its URL instead, cut to one line with an
        // ellipsis at the end.
        if (TextUtils.isEmpty(text)) {
            text = widget.getUrl();
        }
        title.setText(text);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(Color.BLACK);

        ImageView thumbnail = new ImageView(mActivity);
        thumbnail.setBackgroundColor(Color.WHITE);
        thumbnail.setScaleType(ImageView.ScaleType.FIT_START);
        Bitmap screenshot = widget.getScreenshot();
        // Default thumbnail size from resources, used when there is no usable screenshot so the
        // card keeps a fixed size.
        int width = mActivity.getResources().getDimensionPixelSize(R.dimen.tab_thumbnail_width);
        int height = mActivity.getResources().getDimensionPixelSize(R.dimen.tab_thumbnail_height);
        // A recycled bitmap can no longer be drawn, so it is handled like a missing one. Otherwise
        // the card takes the bitmap's pixel size: a 360 by 640 screenshot gives a 360 px wide
        // title and a 360 by 640 image area.
        if (screenshot != null && !screenshot.isRecycled()) {
            thumbnail.setImageBitmap(screenshot);
            width = screenshot.getWidth();
            height = screenshot.getHeight();
        }
        // The title gets the thumbnail's width, so a long title is cut at the image's edge.
        card.addView(title, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(thumbnail, new LinearLayout.LayoutParams(width, height));

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the card is built; while isRemoving is set the tap
                // does nothing.
                if (!isRemoving) {
                    mActivity.selectTab(position);
                }
            }
        });
        SdeCmnLogTrace.d(TAG, "getView#OUT");
        return card;
    }
}
