package com.zenlabex.jp.sbrowser4android.control;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Tests' driver: the top screen, a page's sde-smt-fw:// call, the screens the app starts, a profile, a local server. */
public class TopScreen {
    /** The bridge's acknowledgement of a call */
    public static final String ACK = "javascript:sde.smt.local.SetNativeReceptionFlg()";
    /** The page the top screen opened, which makes the calls */
    private static String page;
    /** The top screen's controller (lifecycle steps) */
    public static ActivityController<SdeCntlTopActivityPub> controller;
    /** The server serve started last */
    public static HttpServer server;

    public static SdeCntlTopActivityPub launch() {
        return launch(null);
    }

    public static SdeCntlTopActivityPub launch(Intent intent) {
        try { // each test has a new data folder, and FileProvider keeps the first one's roots for the process
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        controller = Robolectric.buildActivity(SdeCntlTopActivityPub.class, intent).setup();
        SdeCntlTopActivityPub top = controller.get();
        settle();
        page = top.getmWidgetWebView().getUrl();
        return top;
    }

    /** Runs the main looper, animations included. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A main-frame navigation to url, as the WebView hands it to its client. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page loads sde-smt-fw://<call>; waits for the acknowledgement, returns the last JavaScript evaluated in the tab. */
    public static String call(SdeCntlTopActivityPub top, String call) throws InterruptedException {
        SdeUiWidgetWebView tab = top.getmWidgetWebView();
        settle();
        // the shadow WebView takes a javascript: URL the app runs as the page's URL; the page is back in front
        tab.loadUrl(page);
        assertTrue(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, request("sde-smt-fw://" + call)));
        for (int i = 0; i < 1500 && !ACK.equals(shadowOf(tab).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return js(top);
    }

    public static String js(SdeCntlTopActivityPub top) {
        settle();
        return shadowOf(top.getmWidgetWebView()).getLastEvaluatedJavascript();
    }

    /** Waits for the app to evaluate a call of the page's function callback in the tab (later than the acknowledgement). */
    public static String awaitCallback(SdeCntlTopActivityPub top, String callback) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(top.getmWidgetWebView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(callback + "(")) {
                return js;
            }
            Thread.sleep(10);
        }
        fail("no answer to " + callback);
        return null;
    }

    /** Starts the activity the app asked for last and returns its controller. */
    public static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void returnResult(Activity starter, Activity screen, Class<?> type) {
        Intent data = shadowOf(screen).getResultIntent();
        shadowOf(starter).receiveResult(new Intent(starter, type), shadowOf(screen).getResultCode(), data);
        settle();
    }

    /** A finger's swipe down from the middle of the card, inside the scroller (a tab card off the tab list). */
    public static void swipe(View scroller, View card) {
        float[] xy = new float[22];
        for (int step = 0; step <= 10; step++) {
            xy[2 * step] = card.getLeft() - scroller.getScrollX() + card.getWidth() / 2f;
            xy[2 * step + 1] = card.getTop() + card.getHeight() / 2f + step * card.getHeight() / 10f;
        }
        touch(scroller, xy);
    }

    /** A finger down at the first point (x, y pairs inside v), moving through the others (the last included), up at the last, 10 ms apart. */
    public static void touch(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, action, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 5, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    /** Taps the side-menu entry with this menu number (SdeCntlTopActivity.MENU_*). */
    public static void tapMenu(Activity top, int menuNo) {
        ListView menu = top.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((SdeCntlMenuInfo) menu.getItemAtPosition(i)).getNo() == menuNo) {
                menu.getOnItemClickListener().onItemClick(menu, null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + menuNo);
    }

    /** Stores the shipped profile with one tag's value changed as the receivers do (an encrypted zip in filesDir). */
    public static void importProfile(Context context, String tag, String value, String password) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/profile/SecurityProfile.xml")), StandardCharsets.UTF_8)
                .replaceFirst("<" + tag + ">[^<]*<", "<" + tag + ">" + value + "<");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setFileNameInZip(SdeUiVarSpec.NAME_SDK_DECOMPRESSED_SECURE_PROFILE_NAME);
        File zip = new File(context.getFilesDir(), SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_NAME);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), password.toCharArray())) {
            out.putNextEntry(params);
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    /** Imports the shipped profile with one tag's value changed (as a profile update would) and parses it. */
    public static void useProfile(Context context, String tag, String value) throws Exception {
        importProfile(context, tag, value, SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_PASS);
        new SdeCmnSecurityProfileParser(context).xmlParse(context);
    }

    /** Serves body at path (any path if null) on 127.0.0.1, 404 elsewhere, with this Content-Type if not null; returns the base URL. */
    public static String serve(String path, byte[] body, String type) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean found = path == null || ex.getRequestURI().getPath().equals(path);
            if (type != null) ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
