package com.zenlabex.jp.sbrowser4android.control;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * ブックマーク一覧／コンテンツ一覧のリストアダプター<br/>
 * Rows show a title and a URL; both lines stay on one line each, cut at the end.
 */
public class SdeCntBookmarkAdapter extends SimpleAdapter {

    /** 表示件数 */
    private final int mCount;

    /**
     * @param context コンテキスト
     * @param data 行データ（"TITLE", "URL"）
     * @param resource 行レイアウト
     * @param from 表示するキー
     * @param to 表示先のビューID（対応するビューがない値は無視される）
     * @param count 表示件数
     */
    public SdeCntBookmarkAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to, int count) {
        super(context, data, resource, from, to);
        mCount = count;
    }

    @Override
    public int getCount() {
        return Math.min(mCount, super.getCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        for (int id : new int[] {android.R.id.text1, android.R.id.text2}) {
            View line = view.findViewById(id);
            if (line instanceof TextView) {
                ((TextView) line).setSingleLine(true);
                ((TextView) line).setEllipsize(TextUtils.TruncateAt.END);
            }
        }
        return view;
    }
}
