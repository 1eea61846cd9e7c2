/*
 * Builds each menu row in code: a horizontal LinearLayout with an ImageView followed by a
 * TextView, filled from the SdeCntlMenuInfo at that position. A recycled row is reused without
 * being rebuilt, so getView depends on child 0 being the icon and child 1 the label.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the side menu: icon and label.
 */
public class SdeCntlMenuAdapter extends ArrayAdapter<SdeCntlMenuInfo> {

    public SdeCntlMenuAdapter(Context context, int resource, List<SdeCntlMenuInfo> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // Any recycled LinearLayout is accepted, and only its contents are refilled below, so the
        // casts on getChildAt(0) and getChildAt(1) need the same child order as the rows built
        // here.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
        } else {
            Context context = getContext();
            // 8 dip becomes 16 px at density 2.0, and that value is used on all four sides.
            int padding = dip(context, 8);
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            ImageView icon = new ImageView(context);
            row.addView(icon, new LinearLayout.LayoutParams(dip(context, 40), dip(context, 40)));
            TextView name = new TextView(context);
            name.setPadding(padding, 0, 0, 0);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.addView(name, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        SdeCntlMenuInfo item = getItem(position);
        ((ImageView) row.getChildAt(0)).setImageResource(item.getIcon());
        ((TextView) row.getChildAt(1)).setText(item.getName());
        return row;
    }

    private static int dip(Context context, int dip) {
        // The cast truncates instead of rounding. For example, 8 dip at density 1.33 is 10.64,
        // which becomes 10 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density);
    }
}
