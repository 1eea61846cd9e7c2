package com.zenlabex.jp.sbrowser4android.data;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the named data sets: downloaded data (bridge host data.download) and key/value data
 * (bridge host data.hashtable, and the transfer data of the ExIF modules).
 */
public class SdeDataManager {
    private static final String TAG = "SdeDataManager";

    private static final String HOST_DOWNLOAD = "data.download";

    private static final String HOST_HASHTABLE = "data.hashtable";

    private static final HashMap<String, SdeDataCommon> sDataSets = new HashMap<String, SdeDataCommon>();

    /** Runnables waiting for a data set to get its data. */
    private static final HashMap<String, List<Runnable>> sWaiting = new HashMap<String, List<Runnable>>();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private SdeDataManager() {
    }

    /**
     * Runs a bridge request on the data set named by the "name" parameter, creating it if needed.
     */
    public static boolean request(SdeUiWidgetWebView widget, String host, String path, HashMap<String, String> params) {
        SdeCmnLogTrace.d(TAG, "request#IN host=" + host + " path=" + path);
        String name = (params == null) ? null : params.get("name");
        if (name == null || name.length() == 0 || path == null) {
            SdeCmnLogTrace.w(TAG, "request#OUT no name");
            return false;
        }
        SdeDataCommon data;
        synchronized (SdeDataManager.class) {
            data = sDataSets.get(name);
            if (HOST_DOWNLOAD.equals(host)) {
                if (!(data instanceof SdeDataDownload)) {
                    data = replace(name, new SdeDataDownload(name));
                }
            } else if (HOST_HASHTABLE.equals(host)) {
                if (!(data instanceof SdeDataHashtable)) {
                    data = replace(name, new SdeDataHashtable(name));
                }
            } else {
                SdeCmnLogTrace.w(TAG, "request#OUT unknown host");
                return false;
            }
        }
        boolean result = data.callFunc(widget, path, params);
        if (result) {
            notifyWaiting(name);
        }
        SdeCmnLogTrace.d(TAG, "request#OUT " + result);
        return result;
    }

    /**
     * @return the data of the set as it is now; null if there is no such set or it holds nothing yet
     */
    public static ArrayList<byte[]> getDataSet(String name) {
        SdeDataCommon data = find(name);
        if (data == null) {
            return null;
        }
        ArrayList<byte[]> list = copy(data.getData());
        return list.isEmpty() ? null : list;
    }

    /**
     * Like getDataSet, but waits until the set's pending fetches have ended.
     */
    public static ArrayList<byte[]> getDataSetWait(String name) {
        SdeDataCommon data = find(name);
        if (data == null) {
            return null;
        }
        ArrayList<byte[]> list = copy(data.getDataWait());
        return list.isEmpty() ? null : list;
    }

    /**
     * Runs done (once, on a worker thread) when the named set has its data: at once if the set
     * exists, else when a request first fills it.
     */
    public static void getDataSetAsync(String name, Runnable done) {
        SdeCmnLogTrace.d(TAG, "getDataSetAsync#IN name=" + name);
        if (name == null || done == null) {
            return;
        }
        synchronized (SdeDataManager.class) {
            List<Runnable> list = sWaiting.get(name);
            if (list == null) {
                list = new ArrayList<Runnable>();
                sWaiting.put(name, list);
            }
            list.add(done);
        }
        notifyWaiting(name);
    }

    /**
     * Stores a string as the named key/value data set.
     */
    public static boolean setData(String id, String data) {
        if (id == null || data == null) {
            return false;
        }
        synchronized (SdeDataManager.class) {
            SdeDataHashtable table = new SdeDataHashtable(id);
            table.value = data;
            replace(id, table);
        }
        notifyWaiting(id);
        return true;
    }

    /**
     * Discards the named data set.
     *
     * @return True if it existed
     */
    public static synchronized boolean deleteData(String name) {
        SdeDataCommon data = sDataSets.remove(name);
        if (data == null) {
            return false;
        }
        data.destroy();
        return true;
    }

    /**
     * Discards every data set and every waiting Runnable.
     */
    public static synchronized void deleteAllData() {
        SdeCmnLogTrace.d(TAG, "deleteAllData#IN");
        for (SdeDataCommon data : sDataSets.values()) {
            data.destroy();
        }
        sDataSets.clear();
        sWaiting.clear();
    }

    /**
     * @return the value of the key/value data set named key, or null
     */
    public static synchronized String getStringData(String key) {
        SdeDataCommon data = sDataSets.get(key);
        if (data instanceof SdeDataHashtable) {
            return ((SdeDataHashtable) data).value;
        }
        return null;
    }

    private static synchronized SdeDataCommon find(String name) {
        return (name == null) ? null : sDataSets.get(name);
    }

    private static SdeDataCommon replace(String name, SdeDataCommon data) {
        SdeDataCommon old = sDataSets.put(name, data);
        if (old != null) {
            old.destroy();
        }
        return data;
    }

    private static ArrayList<byte[]> copy(ArrayList<byte[]> list) {
        if (list == null) {
            return new ArrayList<byte[]>();
        }
        return new ArrayList<byte[]>(list);
    }

    /** Hands the Runnables waiting for name to a worker once the set exists. */
    private static void notifyWaiting(final String name) {
        final SdeDataCommon data;
        final List<Runnable> list;
        synchronized (SdeDataManager.class) {
            data = sDataSets.get(name);
            if (data == null || !sWaiting.containsKey(name)) {
                return;
            }
            list = sWaiting.remove(name);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                data.getDataWait();
                for (Runnable r : list) {
                    try {
                        r.run();
                    } catch (Exception e) {
                        SdeCmnLogTrace.e(TAG, "notifyWaiting# " + name, e);
                    }
                }
            }
        });
    }

    /**
     * Key/value data set: the set's name is the key, it holds one string value.
     * Paths: set (value), delete.
     */
    static class SdeDataHashtable extends SdeDataCommon {
        volatile String value = null;

        SdeDataHashtable(String name) {
            dataName = name;
        }

        @Override
        protected boolean callFunc(SdeUiWidgetWebView widget, String subPath, HashMap<String, String> param) {
            if ("set".equalsIgnoreCase(subPath)) {
                String v = param.get("value");
                if (v == null) {
                    return false;
                }
                value = v;
                return true;
            } else if ("delete".equalsIgnoreCase(subPath)) {
                return deleteData(dataName);
            }
            SdeCmnLogTrace.w(TAG, "callFunc# URI path illegal " + subPath);
            return false;
        }

        @Override
        protected boolean destroy() {
            value = null;
            return true;
        }

        @Override
        protected ArrayList<byte[]> getData() {
            ArrayList<byte[]> list = new ArrayList<byte[]>();
            String v = value;
            if (v != null) {
                list.add(v.getBytes(StandardCharsets.UTF_8));
            }
            return list;
        }

        @Override
        protected ArrayList<byte[]> getDataWait() {
            return getData();
        }
    }
}
