package com.zenlabex.jp.sbrowser4android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnTimeOutParser;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnUiSdeConfigParser;
import com.zenlabex.jp.sbrowser4android.offline.SdeOfflineModeRetention;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** data.download/set and /append, read back through SdeDataManager, and the config parse on arrival. */
@RunWith(RobolectricTestRunner.class)
public class SdeDataManagerTest {
    static final String CONFIG = "<config><timeout><param name=\"getTimeout\" value=\"30\"/>"
            + "<param name=\"postTimeout\" value=\"60\"/></timeout></config>";

    private HttpServer server;
    private String base;
    private SdeUiWidgetWebView widget;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            boolean found = ex.getRequestURI().getPath().equals("/config.xml");
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) out.write(body);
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
    }

    private boolean request(String path, String name, String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("url", url);
        return SdeDataManager.request(widget, "data.download", path, params);
    }

    @Test
    public void downloadSetIsReadBackAndAFailedFetchStillEnds() {
        assertTrue(request("set", "t", base + "/config.xml"));
        ArrayList<byte[]> data = SdeDataManager.getDataSetWait("t");
        assertEquals(1, data.size());
        assertArrayEquals(CONFIG.getBytes(StandardCharsets.UTF_8), data.get(0));

        assertTrue(request("append", "t", base + "/missing.xml"));
        data = SdeDataManager.getDataSetWait("t");
        assertEquals(2, data.size());
        assertEquals(0, data.get(1).length);
    }

    @Test
    public void configDataSetArrivalRunsTheParse() throws Exception {
        CountDownLatch parsed = new CountDownLatch(1);
        SdeDataManager.getDataSetAsync("sde_smt_sdk_config", () -> {
            try {
                SdeCmnTimeOutParser.parseConfig();
                SdeCmnUiSdeConfigParser.parserConfig();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            parsed.countDown();
        });
        assertTrue(request("set", "sde_smt_sdk_config", base + "/config.xml"));
        assertTrue(parsed.await(10, TimeUnit.SECONDS));
        assertEquals(30, SdeCmnTimeOutParser.getTimeout);
        assertEquals(60, SdeCmnTimeOutParser.postTimeout);
        assertEquals("30", new JSONObject(SdeCmnUiSdeConfigParser.timeoutResult).getString("getTimeout"));
    }
}
