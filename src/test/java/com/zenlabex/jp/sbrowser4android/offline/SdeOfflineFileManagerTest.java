package com.zenlabex.jp.sbrowser4android.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenlabex.jp.sbrowser4android.data.SdeDataManager;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** offline.* hosts: files saved from the network, then served while offline. */
@RunWith(RobolectricTestRunner.class)
public class SdeOfflineFileManagerTest {
    private static final byte[] BODY = "<config/>".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    private SdeUiWidgetWebView widget;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/c.xml");
            ex.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) out.write(BODY);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        widget = new SdeUiWidgetWebView(RuntimeEnvironment.getApplication(), null);
        SdeDataManager.deleteAllData();
        SdeOfflineModeRetention.init();
    }

    @After
    public void tearDown() {
        server.stop(0);
        SdeOfflineModeRetention.init();
    }

    private static HashMap<String, String> params(String... kv) {
        HashMap<String, String> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    /** Waits for the widget to load a URL other than before (the answer posted to the main thread). */
    private String awaitAnswer(String before) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(widget).getLastLoadedUrl();
            if (url != null && !url.equals(before)) return url;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void savedConfigIsServedOffline() throws Exception {
        String url = base + "/c.xml";
        assertTrue(SdeOfflineFileManager.getInstance().callFunction("save", 9, widget, params("url", url, "callback", "cb")));
        assertEquals("javascript:cb(0)", awaitAnswer(null));

        server.stop(0);
        SdeOfflineModeRetention.setOnline("offline");
        assertTrue(SdeDataManager.request(widget, "data.download", "set", params("name", "sde_smt_sdk_config", "url", url)));
        assertArrayEquals(BODY, SdeDataManager.getDataSet("sde_smt_sdk_config").get(0));
    }

    @Test
    public void contentsFileGoesUnderOfflineContentsAndAFailedFetchAnswersGetFailed() throws Exception {
        SdeOfflineFileManager.getInstance().callFunction("save", 13, widget, params("url", base + "/c.xml", "name", "app/index.html", "callback", "cb"));
        assertEquals("javascript:cb(0)", awaitAnswer(null));
        File file = new File(SdeCmnSettingManagerPub.getContentsDirectory(RuntimeEnvironment.getApplication()), "app/index.html");
        assertArrayEquals(BODY, FileUtils.readFileToByteArray(file));

        SdeOfflineFileManager.getInstance().callFunction("save", 13, widget, params("url", base + "/none", "name", "b.html", "callback", "cb"));
        assertEquals("javascript:cb(1)", awaitAnswer("javascript:cb(0)"));
    }

    @Test
    public void versionIsKeptPerName() {
        assertTrue(SdeOfflineVersionManager.getInstance().callFunction("set", widget, params("name", "app", "version", "1.2", "callback", "cb")));
        assertEquals("javascript:cb(0)", shadowOf(widget).getLastLoadedUrl());
        SdeOfflineVersionManager.getInstance().callFunction("get", widget, params("name", "app", "callback", "cb"));
        assertEquals("javascript:cb('1.2')", shadowOf(widget).getLastLoadedUrl());
    }
}
