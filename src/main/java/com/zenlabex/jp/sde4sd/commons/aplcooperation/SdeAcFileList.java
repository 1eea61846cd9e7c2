/*
 * Lists the regular files directly inside the app's private download folder under getFilesDir().
 * Subfolders are skipped and not searched, and the count is logged with the raw listing.
 */
package com.zenlabex.jp.sde4sd.commons.aplcooperation;

import android.content.Context;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ダウンロードフォルダのファイル一覧
 */
public class SdeAcFileList {

    private static final String TAG = "SdeAcFileList";

    private SdeAcFileList() {
    }

    /**
     * ダウンロードフォルダ（files/downloadfile）のファイル一覧を取得する
     * @param context コンテキスト
     * @return ファイル一覧（フォルダがなければ空）
     */
    public static List<File> getFileList(Context context) {
        List<File> list = new ArrayList<>();
        File[] files = new File(context.getFilesDir(), SdeUiVarSpec.FOLDER_NAME_DOWNLOAD).listFiles();
        // listFiles returns null when the path is not a directory or an I/O error occurs, which
        // leaves the list empty.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    list.add(file);
                }
            }
        }
        SdeCmnLogTrace.d(TAG, "getFileList# count:" + list.size() + " " + Arrays.toString(files));
        return list;
    }
}
