package com.zenlabex.jp.sbrowser4android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.startup.InitializationProvider;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.PageAnswers;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;
import com.zenlabex.jp.sbrowser4android.ui.tab.NavTabScroller;
import com.zenlabex.jp.sde4sd.commons.push.SdePushService;
import com.zenlabex.jp.sde4sd.commons.push.SdePushServiceListener;
import com.zenlabex.jp.stub.camera.ShadowJpegCamera;
import com.zenlabex.jp.stub.keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubs.pushserver.PushServer;

/**
 * The start (README): the app on Robolectric, the host. Taps the launcher icon, prints the screen, then acts out each
 * line of standard input (README: URLs, taps, typing, drags, Back, permission answers, intents, broadcasts, push and FCM
 * events, a QR code before the camera) and prints what came back. It plays the parts of the user, Android, the WebView
 * and the device. Not a test: tools/start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.Page.class, AppStart.Surface.class, AppStart.Lens.class, AppStart.Jpeg.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the camera screen turns its picture; the legacy Bitmap keeps no pixels for that
public class AppStart {
    private Application app;
    private SdeCntlTopActivity top;
    private int toasts;
    private Dialog dialog;
    private PermissionsRequest asked;
    private Activity askedBy;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, Service> services = new HashMap<>();
    private final Map<View, String> surfaces = new HashMap<>(); // each surface's size
    private final Map<Activity, Integer> requests = new HashMap<>(); // each screen's request code (-1: not started for a result)
    private final Set<Activity> stopped = new HashSet<>();
    private final Set<Notification> notified = new HashSet<>();
    private PushServer push;

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // what every device has (a back camera among them), and what it starts before the app (androidx.startup's provider)
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, camera);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0); // in Global on a device, which System's reads reach
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Viewer"); // another app that shows files
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter files = new IntentFilter(Intent.ACTION_VIEW);
        files.addCategory(Intent.CATEGORY_DEFAULT);
        files.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, files);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, app.getPackageManager().resolveActivity(launch, 0), -1);
        top = (SdeCntlTopActivity) screen();
        follow();
        print(top.getWindow().getDecorView(), "");
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            System.out.println("> " + line);
            Activity before = screen();
            try {
                act(line);
                settle();
                follow();
            } catch (RuntimeException e) {
                System.out.println("crashed: " + e); // as the app would on a device; the start goes on
            }
            if (!line.startsWith("sde-smt-fw:") || screen() != before) {
                print(screen().getWindow().getDecorView(), "");
            }
            report();
            if (top.isFinishing()) {
                System.out.println("the app ended");
                return;
            }
        }
    }

    private Activity screen() {
        return screens.peek().get();
    }

    /** Acts out one line of input. */
    private void act(String line) throws Exception {
        String[] word = line.split(" ", 2);
        String arg = word.length > 1 ? word[1] : "";
        Window window = dialog != null && dialog.isShowing() ? dialog.getWindow() : screen().getWindow();
        View shown = window.getDecorView();
        boolean found = true;
        switch (word[0]) {
            case "tap": found = tap(shown, arg); break;
            case "type": found = type(shown, arg); break;
            case "longpress": found = longpress(shown, arg); break;
            case "swipe": found = swipe(find(shown, v -> v instanceof NavTabScroller), arg); break;
            case "drag": found = drag(shown, arg.split(" ")); break;
            case "back": back(window); break;
            case "allow": case "deny": answer(word[0].equals("allow")); break;
            case "intent": screens.getLast().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))); break;
            case "broadcast": broadcast(arg.split(" ")); break;
            case "background": screens.peek().pause().stop(); break;
            case "foreground": screens.peek().restart().resume(); break;
            case "push": push(arg); break;
            case "scan": Lens.show(arg); break;
            case "fcm": fcm(arg.split(" ")); break;
            default: if (!line.isEmpty()) navigate(line);
        }
        if (!found) {
            System.out.println("not on the screen: " + arg);
        }
    }

    /** Does what Android does after a step: starts the services and screens the app asked for, ends the screens that finished. */
    private void follow() throws Exception {
        for (boolean again = true; again; ) {
            again = false;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; again = true) {
                service(i).onStartCommand(i, 0, 1);
            }
            Deque<IntentForResult> started = new ArrayDeque<>();
            for (IntentForResult i; (i = shadowOf(screen()).getNextStartedActivityForResult()) != null; again = true) {
                started.push(i); // the host hands the last one first
            }
            for (IntentForResult i : started) {
                System.out.println("started: " + i.intent);
                ResolveInfo info = app.getPackageManager().resolveActivity(i.intent, 0);
                if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                    open(i.intent, info, i.requestCode);
                }
            }
            if (screens.size() > 1 && screen().isFinishing()) { // destroyed, then its result goes back (if one was asked for) and the screen below shows again
                Activity done = screens.pop().pause().stop().destroy().get();
                if (requests.remove(done) >= 0) {
                    shadowOf(screen()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                if (stopped.remove(screen())) {
                    screens.peek().restart();
                }
                screens.peek().resume();
                again = true;
            }
            settle();
        }
        find(screen().getWindow().getDecorView(), v -> { // the window gives each new surface its surface and its size when that changes, as a device's does
            String size = v.getWidth() + "x" + v.getHeight();
            if (v instanceof SurfaceView && !size.equals(surfaces.get(v))) {
                FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    if (!surfaces.containsKey(v)) {
                        callback.surfaceCreated(holder);
                    }
                    callback.surfaceChanged(holder, 0, v.getWidth(), v.getHeight());
                }
                surfaces.put(v, size);
            } else if (v instanceof TextureView && ((TextureView) v).getSurfaceTextureListener() != null && !size.equals(surfaces.get(v))) {
                TextureView texture = (TextureView) v;
                if (!surfaces.containsKey(v)) {
                    texture.setSurfaceTexture(new SurfaceTexture(0));
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), v.getWidth(), v.getHeight());
                } else {
                    texture.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture.getSurfaceTexture(), v.getWidth(), v.getHeight());
                }
                surfaces.put(v, size);
            }
            return false;
        });
        settle();
        for (ActivityController<? extends Activity> screen : screens) { // the system's permission dialog
            PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
            if (request != null && request != asked) {
                asked = request;
                askedBy = screen.get();
                System.out.println("permissions asked: " + Arrays.toString(request.requestedPermissions));
            }
        }
    }

    /** The service an intent names, created the first time, as Android does. */
    private Service service(Intent intent) throws Exception {
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        if (!services.containsKey(name)) {
            System.out.println("service started: " + name);
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
        }
        return services.get(name);
    }

    /** Starts the screen an intent names, as Android would: the screen it covers is paused, and the screens under it are stopped unless it shows them through. */
    private void open(Intent intent, ResolveInfo info, int request) throws Exception {
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) {
            below.pause();
        }
        try {
            screens.push(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup());
            Activity opened = screen();
            requests.put(opened, request);
            TypedArray window = opened.obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
            boolean opaque = !window.getBoolean(0, false) && !window.getBoolean(1, false);
            window.recycle();
            for (ActivityController<? extends Activity> covered : screens) {
                if (opaque && covered.get() != opened && stopped.add(covered.get())) {
                    covered.stop();
                }
            }
        } catch (RuntimeException e) {
            System.out.println("crashed: " + e); // as the screen would on a device; the start goes on
            if (below != null) {
                below.resume();
            }
        }
    }

    /** The system's permission dialog answered: the permissions are granted when allowed, and the screen hears the result. */
    private void answer(boolean allow) {
        if (askedBy == null) {
            System.out.println("no permission asked");
            return;
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        }
        askedBy.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        askedBy = null;
    }

    /** Back as the device's key: the press goes to the window; a screen that took the press and did not end it goes back. */
    private void back(Window window) {
        boolean down = window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        boolean up = window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        if (down && !up && window == screen().getWindow()) {
            screen().onBackPressed(); // the host's key dispatch does not track the press as a device's does
        }
    }

    /** A broadcast with these extras ("true"/"false" are booleans) to the receivers the manifest declares. */
    private void broadcast(String[] args) {
        Intent intent = new Intent(args[0]);
        for (String extra : Arrays.copyOfRange(args, 1, args.length)) {
            String[] kv = extra.split("=", 2);
            if (kv[1].matches("true|false")) {
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            } else {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        app.sendBroadcast(intent);
    }

    /** The stand-in push server: the first line starts it and binds SdePushService to it; each line is an event ("!x": control event x). */
    private void push(String event) throws Exception {
        if (push == null) {
            push = new PushServer(0, "session1", "0123456789abcdef");
            Service created = Robolectric.buildService(SdePushService.class).create().get();
            services.put(SdePushService.class.getName(), created);
            SdePushService service = ((SdePushService.PushBinder) created.onBind(new Intent(app, SdePushService.class))).getService();
            service.setPushListener(new SdePushServiceListener() {
                public void onError(int errno) {
                    System.out.println("push listener: error " + errno);
                }
                public void onMessage(String name, String url, String data) {
                    System.out.println("push listener: event=" + name + " url=" + url + " data=" + data);
                }
            });
            service.connect(new String[] {push.url()}, "session1", "0123456789abcdef");
            push.awaitConnections(1, 5000);
        }
        if (event.startsWith("!")) {
            push.control(event.substring(1));
        } else {
            push.send("message", null, event);
        }
    }

    /** An FCM message with this data, handed to the service the manifest declares for its event, as Firebase delivers it. */
    private void fcm(String[] pairs) throws Exception {
        Bundle data = new Bundle();
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            data.putString(kv[0], kv.length > 1 ? kv[1] : "");
            if (kv[0].startsWith("gcm.n.")) {
                data.putString("gcm.n.e", "1"); // FCM's mark of a message with a notification part
            }
        }
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ((FirebaseMessagingService) service(event)).onMessageReceived(new RemoteMessage(data));
    }

    /** Clicks the view with this id, or else the visible view or list row with this text. */
    private boolean tap(View v, String target) {
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        if (id != 0 && v.findViewById(id) != null) {
            return v.findViewById(id).performClick();
        }
        if (!v.isShown()) {
            return false;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (shows(row, target)) {
                    return list.performItemClick(row, i, list.getItemIdAtPosition(i));
                }
            }
        } else if (v instanceof TextView && target.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), target)) {
                return true;
            }
        }
        return false;
    }

    /** Types into the field with this id, or else the field with this hint; a one-line field's IME action ends it, as the keyboard's key does. */
    private boolean type(View root, String arg) {
        String[] word = arg.split(" ", 2);
        int id = app.getResources().getIdentifier(word[0], "id", app.getPackageName());
        TextView field = id != 0 ? root.findViewById(id) : null;
        String text = word.length > 1 ? word[1] : "";
        if (field == null) {
            field = (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getHint() != null && arg.startsWith(((TextView) v).getHint() + " "));
            if (field == null) {
                return false;
            }
            text = arg.substring(field.getHint().length() + 1);
        }
        field.requestFocus();
        field.setText(text);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (field.isSingleLine() && action > EditorInfo.IME_ACTION_NONE) {
            field.onEditorAction(action);
        }
        return true;
    }

    /** Long-clicks the list row showing this text (a list's rows open its context menu). */
    private boolean longpress(View root, String text) {
        ViewGroup list = (ViewGroup) find(root, v -> v instanceof AdapterView && find(v, row -> row != v && shows(row, text)) != null);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.showContextMenuForChild(list.getChildAt(i));
            }
        }
        return false;
    }

    /** Swipes the tab card showing this text off the tab list, as a finger does. */
    private boolean swipe(View scroller, String text) {
        ViewGroup cards = scroller == null ? null : (ViewGroup) ((ViewGroup) scroller).getChildAt(0);
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (shows(card, text)) {
                TopScreen.swipe(scroller, card);
                return true;
            }
        }
        return false;
    }

    /** A finger down at the first point (x,y inside the view with this id), moving through the others, up at the last. */
    private boolean drag(View root, String[] args) {
        int id = app.getResources().getIdentifier(args[0], "id", app.getPackageName());
        View v = id == 0 ? null : root.findViewById(id);
        float[] xy = new float[2 * (args.length - 1)];
        for (int i = 1; i < args.length; i++) {
            String[] point = args[i].split(",");
            xy[2 * i - 2] = Float.parseFloat(point[0]);
            xy[2 * i - 1] = Float.parseFloat(point[1]);
        }
        if (v != null) {
            TopScreen.touch(v, xy);
        }
        return v != null;
    }

    private static boolean shows(View v, String text) {
        return find(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())) != null;
    }

    /** The first view under v (v included, visible ones only) that passes the test. */
    private static View find(View v, Predicate<View> test) {
        if (v.getVisibility() != View.VISIBLE || test.test(v)) {
            return v.getVisibility() == View.VISIBLE ? v : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private SdeUiWidgetWebView tab() {
        return top.getmWidgetWebView();
    }

    /** The tab navigates as the WebView does: its client is asked first, then the page loads. */
    private void navigate(String url) {
        SdeUiWidgetWebView tab = tab();
        if (!shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, TopScreen.request(url))) {
            tab.loadUrl(url);
        }
    }

    /** Runs the main looper while the bridge's threads answer. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    private void print(View v, String indent) {
        if (v instanceof DrawerLayout) {
            ((DrawerLayout) v).computeScroll(); // the drawer slides as it draws, which the host does not do
        }
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
            String text = (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "") + (v.isEnabled() ? "" : " disabled");
            System.out.println(indent + app.getResources().getResourceEntryName(v.getId()) + " (" + v.getClass().getSimpleName() + ")" + text);
            indent += "  ";
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(indent + "\"" + t.getText() + "\"" + (t.length() == 0 && t.getHint() != null ? " hint \"" + t.getHint() + "\"" : ""));
        }
        if (v instanceof AdapterView) {
            Adapter rows = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                print(rows.getView(i, null, (ViewGroup) v), indent + "[" + i + "] ");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    /** Prints what the app did since the last line: JavaScript sent to the page, toasts, dialogs, and the current tab. */
    private void report() {
        for (String url : PageAnswers.LOADED) {
            if (url.startsWith("javascript:")) {
                System.out.println(url);
            }
        }
        PageAnswers.LOADED.clear();
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notified.add(n)) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d != dialog && d.isShowing()) {
            dialog = d;
            System.out.println("dialog:");
            print(d.getWindow().getDecorView(), "  ");
        }
        System.out.println("tab " + (top.mWidgetManager.getWidgetList().indexOf(tab()) + 1) + "/" + top.mWidgetManager.getWidgetList().size() + ": " + tab().getUrl());
    }

    /**
     * The host's WebView, as a device's: a script runs in the page, which stays; a page load enters the history, an
     * http(s) one is fetched from its server (sign-in, error status, or a file for the DownloadListener), and the
     * clients hear the page start, its title and its end. It takes the frame it is laid out to and draws a plain page.
     */
    @Implements(WebView.class)
    public static class Page extends PageAnswers {
        private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private final Map<String, String> titles = new HashMap<>();

        @Implementation
        @Override
        protected String getTitle() {
            return titles.getOrDefault(((WebView) realView).getUrl(), super.getTitle());
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            boolean changed = realView.getLeft() != left || realView.getTop() != top || realView.getRight() != right || realView.getBottom() != bottom;
            realView.setLeft(left);
            realView.setTop(top);
            realView.setRight(right);
            realView.setBottom(bottom);
            realView.setWillNotDraw(false); // the page draws, as a device's WebView does
            return changed;
        }

        @Implementation
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
        }

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            if (url.startsWith("javascript:")) {
                LOADED.add(url);
            } else if (load(url, headers == null ? Collections.emptyMap() : headers)) {
                super.loadUrl(url, headers);
                pushEntryToHistory(url);
            }
        }

        /** Fetches the page and tells the clients; false when the answer is a file (a download, which no page shows). */
        private boolean load(String url, Map<String, String> headers) {
            WebView view = (WebView) realView;
            String type = "text/html";
            String body = "";
            int status = 200;
            try {
                if (url.matches("(?i)https?:.*")) {
                    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                    headers.forEach(http::setRequestProperty);
                    status = http.getResponseCode();
                    type = String.valueOf(http.getContentType());
                    String disposition = http.getHeaderField("Content-Disposition");
                    if (status < 300 && (!type.startsWith("text/html") || String.valueOf(disposition).startsWith("attachment"))) {
                        long length = http.getContentLengthLong();
                        http.disconnect();
                        String ua = view.getSettings().getUserAgentString();
                        String mime = type.split(";")[0];
                        later(() -> getDownloadListener().onDownloadStart(url, ua, disposition, mime, length));
                        return false;
                    }
                    String challenge = http.getHeaderField("WWW-Authenticate");
                    if (status == 401 && challenge != null) {
                        Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(challenge);
                        HttpAuthHandler handler = new HttpAuthHandler() {
                            @Override
                            public void proceed(String user, String password) {
                                Map<String, String> auth = new HashMap<>(headers);
                                auth.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
                                load(url, auth);
                            }
                        };
                        later(() -> {
                            getWebViewClient().onPageStarted(view, url, null);
                            getWebViewClient().onReceivedHttpAuthRequest(view, handler, Uri.parse(url).getHost(), realm.find() ? realm.group(1) : "");
                        });
                        return true;
                    }
                    InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
                    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } else if (url.startsWith("file:///android_asset/")) {
                    body = new String(view.getContext().getAssets().open(url.substring(22)).readAllBytes(), StandardCharsets.UTF_8);
                } else if (url.startsWith("file:")) {
                    body = new String(new FileInputStream(Uri.parse(url).getPath()).readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                System.out.println("page not loaded: " + url + ": " + e);
            }
            int code = status;
            String mime = type.split(";")[0];
            String page = body;
            Matcher title = TITLE.matcher(body);
            later(() -> {
                WebViewClient client = getWebViewClient();
                client.onPageStarted(view, url, null);
                if (code >= 400) {
                    client.onReceivedHttpError(view, TopScreen.request(url), new WebResourceResponse(mime, "UTF-8", code, "HTTP " + code,
                            Collections.emptyMap(), new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))));
                }
                titles.put(url, title.find() ? title.group(1).trim() : url);
                if (getWebChromeClient() != null) {
                    getWebChromeClient().onReceivedTitle(view, titles.get(url));
                }
                client.onPageFinished(view, url);
            });
            return true;
        }

        private static void later(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** A device's surface: lockCanvas gives a canvas the surface's size, and unlockCanvasAndPost takes it back to show. */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Bitmap shown;

            @Override
            public Canvas lockCanvas() {
                View v = realView;
                if (shown == null || shown.getWidth() != Math.max(1, v.getWidth()) || shown.getHeight() != Math.max(1, v.getHeight())) {
                    shown = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
                }
                return new Canvas(shown);
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return lockCanvas();
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** The back camera: while a QR code is held before it (scan), the preview frame it hands on shows that code. */
    @Implements(Camera.class)
    public static class Lens extends ShadowJpegCamera {
        private static String code;
        private static Lens waiting;
        private Camera.PreviewCallback next;
        private Handler thread;

        static void show(String text) {
            code = text;
            if (waiting != null) {
                waiting.frame();
            }
        }

        @Implementation
        @Override
        protected synchronized void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            next = callback;
            thread = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()); // a camera calls back on its opener's looper
            waiting = this;
            if (code != null) {
                frame();
            }
        }

        @Implementation
        @Override
        protected void release() {
            code = null; // the code is held before the camera while it runs
            waiting = null;
            super.release();
        }

        /** The next preview frame: the code, black on white in the middle, as luminance in the format and size set. */
        private synchronized void frame() {
            Camera.PreviewCallback callback = next;
            next = null;
            if (callback == null) {
                return;
            }
            Camera.Parameters parameters = getParameters();
            Camera.Size size = parameters.getPreviewSize();
            byte[] frame = new byte[size.width * size.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
            Arrays.fill(frame, (byte) 128); // no colour
            Arrays.fill(frame, 0, size.width * size.height, (byte) 255); // white
            try {
                BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, Math.min(size.width, size.height) / 2, Math.min(size.width, size.height) / 2);
                int left = (size.width - qr.getWidth()) / 2;
                int top = (size.height - qr.getHeight()) / 2;
                for (int y = 0; y < qr.getHeight(); y++) {
                    for (int x = 0; x < qr.getWidth(); x++) {
                        frame[(top + y) * size.width + left + x] = qr.get(x, y) ? 0 : (byte) 255;
                    }
                }
            } catch (WriterException e) {
                throw new IllegalArgumentException(e);
            }
            thread.post(() -> {
                super.setOneShotPreviewCallback(callback);
                invokePreviewCallback(frame);
                super.setOneShotPreviewCallback(null);
            });
        }
    }

    /** The device's YUV-to-JPEG encoder (native, which the host lacks): the rectangle's luminance as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class Jpeg {
        @RealObject private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) {
            BufferedImage grey = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
            byte[] yuv = image.getYuvData();
            int stride = image.getStrides()[0];
            for (int row = 0; row < rect.height(); row++) {
                int start = (rect.top + row) * stride + rect.left;
                grey.getRaster().setDataElements(0, row, rect.width(), 1, Arrays.copyOfRange(yuv, start, start + rect.width()));
            }
            try {
                return ImageIO.write(grey, "jpg", out);
            } catch (IOException e) {
                return false;
            }
        }
    }
}
