/*
 * Works out an extension and a MIME type for the file and looks the extension up in the directive
 * map. It then builds the view intent and checks that some activity can handle it before starting
 * it. The caught failures come back as ERROR or NOT_FOUND_APL instead of exceptions.
 */
package com.zenlabex.jp.sde4sd.commons.aplcooperation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * ダウンロードファイルを他アプリで開く<br/>
 * The profile's access-control directive for the file's extension decides whether the file may
 * be opened and, when it names a package, which app opens it. The file is offered with
 * ACTION_VIEW through a content URI of the download file provider.
 */
public class SdeAcFileOpener {

    private static final String TAG = "SdeAcFileOpener";

    private SdeAcFileOpener() {
    }

    /**
     * @param activity 呼び出し元
     * @param file 開くファイル
     * @param mimeType MIMEタイプ（nullなら拡張子から推定）
     * @param acDirectiveList 拡張子ごとのアクセス制御指示
     * @return 結果
     */
    public static SdeAcResult openFile(Activity activity, File file, String mimeType,
            LinkedHashMap<String, SdeCmnSecurityProfileParser.SdeAcDirective> acDirectiveList) {
        SdeCmnLogTrace.d(TAG, "openFile#IN file:" + file + " mimeType:" + mimeType);
        // A null path, a missing file or a directory ends here before any lookup.
        if (file == null || !file.isFile()) {
            return SdeAcResult.ERROR;
        }
        String name = file.getName();
        // The dot must come after the first character, so "Report.PDF" gives "pdf". A name like
        // ".profile", or one with no dot, takes its extension from the MIME type instead.
        String extension = name.lastIndexOf('.') > 0
                ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH)
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // Only an absent or empty MIME type is inferred. When the extension has no known mapping,
        // it falls back to application/octet-stream.
        if (mimeType == null || mimeType.length() == 0) {
            mimeType = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
        }

        // With no map, no extension or no entry for it, the file stays allowed. The name-derived
        // extension is lowercased, so only lowercase keys can match it.
        SdeCmnSecurityProfileParser.SdeAcDirective directive =
                (acDirectiveList == null || extension == null) ? null : acDirectiveList.get(extension);
        if (directive != null && !directive.isAllowed()) {
            SdeCmnLogTrace.d(TAG, "openFile#OUT restricted:" + extension);
            return SdeAcResult.OPEN_RESTRICTED_FILE;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // the provider shares; that is reported as ERROR.
            Uri uri = FileProvider.getUriForFile(activity, SdeUiVarSpec.URI_AUTHORITY_CONTENT_PROVIDER_DOWNLOAD, file);
            intent.setDataAndType(uri, mimeType);
        } catch (IllegalArgumentException e) {
            SdeCmnLogTrace.e(TAG, "openFile# IllegalArgumentException", e);
            return SdeAcResult.ERROR;
        }
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A non-empty package name limits the intent to that one app.
        if (directive != null && directive.getPackageName() != null && directive.getPackageName().length() > 0) {
            intent.setPackage(directive.getPackageName());
        }

        // Checking for a handler first turns "no app", including a named package that is not
        // installed, into NOT_FOUND_APL. The catch below maps the same failure from startActivity
        // to the same result.
        List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(intent, 0);
        if (apps.isEmpty()) {
            SdeCmnLogTrace.d(TAG, "openFile#OUT no app for " + mimeType);
            return SdeAcResult.NOT_FOUND_APL;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SdeCmnLogTrace.e(TAG, "openFile# ActivityNotFoundException", e);
            return SdeAcResult.NOT_FOUND_APL;
        } catch (RuntimeException e) {
            SdeCmnLogTrace.e(TAG, "openFile# Exception", e);
            return SdeAcResult.ERROR;
        }
        SdeCmnLogTrace.d(TAG, "openFile#OUT success");
        return SdeAcResult.SUCCESS;
    }
}
