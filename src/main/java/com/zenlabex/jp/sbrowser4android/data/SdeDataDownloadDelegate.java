package com.zenlabex.jp.sbrowser4android.data;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches one URL for a SdeDataDownload off the main thread.
 */
public class SdeDataDownloadDelegate {
    private static final String TAG = "SdeDataDownloadDelegate";

    private static final int TIMEOUT_MS = 30 * 1000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private URL mUrl = null;

    private SdeDataDownload mOwner = null;

    /**
     * @param uri   URL to fetch
     * @param owner data set that receives the result
     * @return False when the URL cannot be used (nothing is started then)
     */
    public boolean init(String uri, SdeDataDownload owner) {
        SdeCmnLogTrace.d(TAG, "init#IN url=" + uri);
        if (uri == null || owner == null) {
            return false;
        }
        try {
            mUrl = new URL(uri);
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "init#OUT bad url " + e.getMessage());
            return false;
        }
        mOwner = owner;
        SdeCmnLogTrace.d(TAG, "init#OUT");
        return true;
    }

    /**
     * Fetches the URL on a worker thread and hands the bytes (null on any failure) to the owner's
     * saveData, exactly once.
     */
    public void sendExecute() {
        SdeCmnLogTrace.d(TAG, "sendExecute#IN");
        final URL url = mUrl;
        final SdeDataDownload owner = mOwner;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                try {
                    data = download(url);
                } finally {
                    owner.saveData(data);
                }
            }
        });
        SdeCmnLogTrace.d(TAG, "sendExecute#OUT");
    }

    /**
     * Reads a URL (http, https or file) with a GET.
     *
     * @return the body, or null when the fetch fails or the server answers other than 2xx
     */
    public static byte[] download(URL url) {
        SdeCmnLogTrace.d(TAG, "download#IN url=" + url);
        try {
            URLConnection con = url.openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (con instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) con).getResponseCode();
                if (code < 200 || code >= 300) {
                    SdeCmnLogTrace.w(TAG, "download#OUT http status " + code);
                    ((HttpURLConnection) con).disconnect();
                    return null;
                }
            }
            try (InputStream in = con.getInputStream()) {
                byte[] data = IOUtils.toByteArray(in);
                SdeCmnLogTrace.d(TAG, "download#OUT size=" + data.length);
                return data;
            }
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "download#OUT failed " + e);
            return null;
        }
    }
}
