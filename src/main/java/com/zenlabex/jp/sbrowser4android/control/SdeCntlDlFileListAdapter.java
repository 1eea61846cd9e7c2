/*
 * Fills two-line list rows for downloaded files. The name shown comes from the stored download
 * info looked up by the file's name on disk, and the second line comes from the file itself.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;

import java.io.File;
import java.util.List;

/**
 * ダウンロードファイル一覧のアダプター<br/>
 * Each row shows the file's original name, and its download time and size.
 */
public class SdeCntlDlFileListAdapter extends ArrayAdapter<File> {

    public SdeCntlDlFileListAdapter(Context context, int resource, List<File> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as is, because both text views are overwritten below.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // text1 takes the first element of the pair returned for this file name; text2 joins the
        // locale date and time of lastModified with the short file size.
        File file = getItem(position);
        Context context = getContext();
        ((TextView) row.findViewById(android.R.id.text1)).setText(
                SdeUiSharedData.getDlFileMngInfo(context, file.getName()).first);
        ((TextView) row.findViewById(android.R.id.text2)).setText(
                DateFormat.getDateFormat(context).format(file.lastModified()) + " "
                + DateFormat.getTimeFormat(context).format(file.lastModified()) + "  "
                + Formatter.formatShortFileSize(context, file.length()));
        return row;
    }
}
