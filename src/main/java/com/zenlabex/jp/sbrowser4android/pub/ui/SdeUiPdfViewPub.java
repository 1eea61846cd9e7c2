/*
 * Takes a PDF location from the page, turns it into a local file, then renders it with PdfRenderer
 * into a full-screen overlay list with one page bitmap per row. setUrl resolves the URL and picks
 * the source. http and https are downloaded on a background thread and handed back to the main
 * thread, assets are copied to the cache, and offline and other URLs are opened where they lie.
 * showFile opens the renderer before touching the screen, closes the view that was showing,
 * records itself in sShowing and reports to the callback; close undoes all of that. sShowing links
 * instances, so a new PDF replaces the old overlay and deleteTmpData spares the file on screen.
 */
package com.zenlabex.jp.sbrowser4android.pub.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

/**
 * [Public API] PDF view: shows the PDF at "url" over the page (Android PdfRenderer), one page
 * image per list row, with a close button. PDFs that are not plain local files (http/https,
 * app assets) are copied to a temporary directory, removed when the view closes and by
 * deleteTmpData().
 */
public class SdeUiPdfViewPub extends SdeCmnIFBase {

    private static final String TAG = "SdeUiPdfViewPub";
    /**
     * Subfolder of the cache directory that holds copied PDFs; copyToTmp writes there and
     * deleteTmpData empties it.
     */
    private static final String TMP_DIR = "pdfview";
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String RESULT_SUCCESS = "status.OK";
    private static final String RESULT_FAILED = "status.NG";
    private static final String MSG_FAILED = "PDFを表示できませんでした。";

    /** The view on screen, closed when another PDF is shown. */
    private static SdeUiPdfViewPub sShowing;

    /**
     * Page function to call with the result. It is set again at the start of every setUrl, and
     * when null no result is sent.
     */
    private String mCallBack;
    /**
     * Copy made by copyToTmp and deleted by close. It stays null for files opened where they lie,
     * so close never deletes those.
     */
    private File mTmpFile;
    /**
     * Both stay open while the pages can be rendered, because PageAdapter reads mRenderer for
     * every row; close releases both.
     */
    private ParcelFileDescriptor mFd;
    private PdfRenderer mRenderer;
    private FrameLayout mView;

    /**
     * Shows the PDF at param "url" and answers "callback" with the status.
     */
    public boolean setUrl(SdeCmnIFParam param) {
        SdeCmnLogTrace.d(TAG, "setUrl#IN");
        mCallBack = param.getStringParam("callback");
        String url = param.getStringParam("url");
        // A missing or empty url fails at once, with nothing shown.
        if (url == null || url.isEmpty()) {
            notifyResult(RESULT_FAILED, MSG_FAILED);
            return false;
        }
        Context ctx = sdeGetContext();
        try {
            // A relative URL is taken relative to the page.
            String pageUrl = getWebview().getUrl();
            if (Uri.parse(url).getScheme() == null && pageUrl != null) {
                url = URI.create(pageUrl).resolve(url).toString();
            }
            Uri uri = Uri.parse(url);
            // A url that still has no scheme, because the page URL was unknown, falls to the last
            // branch and its path is used as a file path.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (scheme.equals("http") || scheme.equals("https")) {
                final String remote = url;
                // showFile builds views, so it must run on the main thread; the download runs on a
                // separate thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(() -> {
                    File file = null;
                    try {
                        HttpURLConnection con = (HttpURLConnection) new URL(remote).openConnection();
                        try (InputStream in = con.getInputStream()) {
                            file = copyToTmp(ctx, in);
                        } finally {
                            con.disconnect();
                        }
                    } catch (Exception e) {
                        SdeCmnLogTrace.e(TAG, "setUrl# download failed", e);
                    }
                    final File downloaded = file;
                    // This is posted whether or not the download worked, so a failure reaches
                    // showFile with a null file. By then setUrl has already returned true.
                    handler.post(() -> showFile(downloaded, true));
                }).start();
            } else if (url.startsWith(ASSET_PREFIX)) {
                try (InputStream in = ctx.getAssets().open(uri.getPath().substring("/android_asset/".length()))) {
                    showFile(copyToTmp(ctx, in), true);
                }
            } else if (scheme.equals("offline")) {
                showFile(new File(SdeCmnSettingManagerPub.getContentsDirectory(ctx), uri.getPath()), false);
            } else {
                // Any other scheme, file included, uses only the URL path as a local file, and
                // that file is never deleted.
                showFile(new File(uri.getPath()), false);
            }
        } catch (Exception e) {
            SdeCmnLogTrace.e(TAG, "setUrl# failed", e);
            // Only errors thrown on the calling thread reach this point; download errors are
            // caught inside the worker thread.
            notifyResult(RESULT_FAILED, MSG_FAILED);
            return false;
        }
        SdeCmnLogTrace.d(TAG, "setUrl#OUT");
        return true;
    }

    /**
     * Deletes the temporary PDF files.
     */
    public static void deleteTmpData() {
        SdeCmnLogTrace.d(TAG, "deleteTmpData#IN");
        Context ctx = SdeDataApplication.getContext();
        if (ctx != null) {
            // listFiles gives null while the folder does not exist yet, for example before the
            // first copy.
            File[] files = new File(ctx.getCacheDir(), TMP_DIR).listFiles();
            if (files != null) {
                for (File f : files) {
                    // The PDF on screen stays until its view closes.
                    if (sShowing == null || !f.equals(sShowing.mTmpFile)) {
                        f.delete();
                    }
                }
            }
        }
        SdeCmnLogTrace.d(TAG, "deleteTmpData#OUT");
    }

    private static File copyToTmp(Context ctx, InputStream in) throws Exception {
        File dir = new File(ctx.getCacheDir(), TMP_DIR);
        dir.mkdirs();
        // createTempFile adds a unique part to the name, so two copies made at the same time get
        // different files.
        File file = File.createTempFile("pdf", ".pdf", dir);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return file;
    }

    /**
     * Opens the file with PdfRenderer and adds the page list over the page.
     */
    private void showFile(File file, boolean temporary) {
        // The copy is recorded before opening, so close deletes it even when opening fails.
        if (temporary) {
            mTmpFile = file;
        }
        try {
            mFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFd);
        } catch (Exception e) {
            SdeCmnLogTrace.e(TAG, "showFile# cannot open " + file, e);
            close();
            notifyResult(RESULT_FAILED, MSG_FAILED);
            return;
        }
        // The previous view is closed only after this file has opened, so a PDF that fails to open
        // leaves the current one on screen.
        if (sShowing != null) {
            sShowing.close();
        }
        sShowing = this;

        Context ctx = sdeGetContext();
        ListView list = new ListView(ctx);
        list.setAdapter(new PageAdapter());
        ImageButton closeButton = new ImageButton(ctx);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(v -> close());
        mView = new FrameLayout(ctx);
        mView.setBackgroundColor(Color.DKGRAY);
        mView.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mView.addView(closeButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        mView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sdeAddView(mView);
        notifyResult(RESULT_SUCCESS, "");
    }

    /**
     * Removes the view, closes the renderer and deletes the temporary file.
     */
    private void close() {
        // close can run on a half-built instance (after an open failure), from the close button,
        // or when a newer PDF arrives. Each step checks for null, so calling it twice is harmless.
        if (mView != null) {
            sdeRemoveView(mView);
            mView = null;
        }
        try {
            if (mRenderer != null) {
                mRenderer.close();
            }
            if (mFd != null) {
                mFd.close();
            }
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "close# failed", e);
        }
        mRenderer = null;
        mFd = null;
        if (mTmpFile != null) {
            mTmpFile.delete();
            mTmpFile = null;
        }
        // sShowing is cleared only while it still points here, so an older instance's close cannot
        // drop the record of a newer view.
        if (sShowing == this) {
            sShowing = null;
        }
    }

    private void notifyResult(String status, String errormsg) {
        if (mCallBack == null) {
            return;
        }
        HashMap<String, String> result = new HashMap<>();
        result.put("status", status);
        result.put("errormsg", errormsg);
        // The page receives one object with keys status and errormsg; on success these are
        // status.OK and an empty message.
        sdeCallBackJavaScript(mCallBack + "(" + new Gson().toJson(result) + ")");
    }

    /** Renders each page when its row is shown, as wide as the list. */
    private class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Once close has nulled the renderer, the list reports zero rows.
            return mRenderer == null ? 0 : mRenderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
            image.setAdjustViewBounds(true);
            // Before layout the list width is 0, so the screen width is used instead.
            int width = parent.getWidth() > 0 ? parent.getWidth()
                    : parent.getResources().getDisplayMetrics().widthPixels;
            // try-with-resources closes the page when the row is done. PdfRenderer keeps only one
            // page open at a time, so each row must close its page before the next row opens one.
            try (PdfRenderer.Page page = mRenderer.openPage(position)) {
                // The height keeps the page's proportions: a 612×792 page at width 1080 gives
                // 1080*792/612 = 1397 after integer division. Both max calls keep the values at 1
                // or more.
                int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The bitmap is filled white first, so areas the page leaves empty do not render
                // transparent over the grey frame.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                image.setImageBitmap(bitmap);
            }
            return image;
        }
    }
}
