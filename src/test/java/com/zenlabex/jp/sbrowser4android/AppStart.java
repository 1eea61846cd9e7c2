/*
 * Drives the app in Robolectric as a text session. start launches the app's launcher activity, and
 * each input line then becomes a tap, a back press or a navigation of the top activity's current
 * tab. After each line, settle lets queued work run, and print and report write out the visible
 * views and the side effects. Started activities sit on a stack, so a finishing screen hands its
 * result to the one below. A showing dialog takes over the window that taps and back go to.
 */
package com.zenlabex.jp.sbrowser4android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.PageAnswers;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;
import com.zenlabex.jp.stub.keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start (README): the app on Robolectric, the host. Taps the launcher icon, prints the screen, then acts out each
 * line of standard input (a URL the current tab navigates to, "tap <id>", "back") and prints what came back.
 * Not a test: tools/start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageAnswers.class)
public class AppStart {
    private Application app;
    private SdeCntlTopActivity top;
    /**
     * The URL the tab is last known to show. Only navigate updates it, and report restores it
     * after javascript: loads.
     */
    private String page;
    /**
     * The toast count already reported, so only a change prints a toast.
     */
    private int toasts;
    /**
     * The last dialog reported; while it is showing, taps and back go to its window.
     */
    private Dialog dialog;
    /**
     * Activities started by open, with the top of the stack first.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        top = (SdeCntlTopActivity) screens.peek();
        page = tab().getUrl();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            System.out.println("> " + line);
            Activity screen = screens.peek();
            // The target window is chosen for each line: a showing dialog wins over the top
            // activity.
            Window window = dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.getWindow();
            if (line.startsWith("tap ")) {
                tap(window.getDecorView(), line.substring(4));
            } else if (line.equals("back")) {
                window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // Back is sent as a down then an up key event. onBackPressed is called directly
                // only if the up event is not consumed and no dialog is in front.
                if (!window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) && window == screen.getWindow()) {
                    screen.onBackPressed(); // the host's key dispatch does not track the press as a device's does
                }
            } else if (!line.isEmpty()) {
                navigate(line);
            }
            settle();
            // A finishing screen is popped only while another remains. Its result code and intent
            // go to the screen below, which is then printed, so the first screen is never popped.
            if (screen.isFinishing() && screens.size() > 1) {
                screens.pop();
                shadowOf(screens.peek()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                settle();
                print(screens.peek().getWindow().getDecorView(), "");
            } else if (!line.startsWith("sde-smt-fw:")) {
                print(screen.getWindow().getDecorView(), "");
            }
            report();
        }
    }

    /** Starts the screen an intent names, as Android would, and prints it. */
    private void open(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        try {
            screens.push(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get());
        } catch (RuntimeException e) {
            System.out.println("crashed: " + e); // as the screen would on a device; the start goes on
            return;
        }
        settle();
        print(screens.peek().getWindow().getDecorView(), "");
    }

    /** Clicks the view with this id, or else the visible view or list row with this text. */
    private boolean tap(View v, String target) {
        // An id name is tried first across the whole subtree; getIdentifier returns 0 when no such
        // id exists. For example, "tap signature_ok" clicks that button by id.
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        if (id != 0 && v.findViewById(id) != null) {
            return v.findViewById(id).performClick();
        }
        // Text matching only looks at shown views, and a hidden view also hides its children.
        if (!v.isShown()) {
            return false;
        }
        // Rows are built fresh from the adapter instead of read from the children, then clicked as
        // an item with their position and id.
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (shows(row, target)) {
                    return list.performItemClick(row, i, list.getItemIdAtPosition(i));
                }
            }
        } else if (v instanceof TextView && target.contentEquals(((TextView) v).getText())) {
            // A matching label may not be clickable itself, so the click goes to its nearest
            // clickable ancestor, or to the root if there is none.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        // The search is depth-first, and the first match stops it.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), target)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(View v, String text) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    private SdeUiWidgetWebView tab() {
        return top.getmWidgetWebView();
    }

    /** The tab navigates as the WebView does: its client is asked first, then the page loads. */
    private void navigate(String url) {
        SdeUiWidgetWebView tab = tab();
        WebViewClient client = shadowOf(tab).getWebViewClient();
        // If the client takes the URL over, nothing loads and page keeps its old value. Otherwise
        // the load runs, then the start and finish callbacks, in that order.
        if (!client.shouldOverrideUrlLoading(tab, TopScreen.request(url))) {
            tab.loadUrl(url);
            client.onPageStarted(tab, url, null);
            client.onPageFinished(tab, url);
            page = url;
        }
    }

    /** Runs the main looper while the bridge's threads answer. */
    private static void settle() throws InterruptedException {
        // Forty rounds of 25 ms of looper time plus 25 ms of real sleep give about one second of
        // each for background threads to post back.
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
        // Only ids above 0x7f000000, the app's own resource range, get a name line; other views
        // print only their text.
        if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(indent + app.getResources().getResourceEntryName(v.getId()) + " (" + v.getClass().getSimpleName() + ")" + text);
            indent += "  ";
        } else if (v instanceof TextView) {
            System.out.println(indent + "\"" + ((TextView) v).getText() + "\"");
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

    /** Prints what the app did since the last line: JavaScript sent to the page, toasts, dialogs, screens started. */
    private void report() throws Exception {
        SdeUiWidgetWebView tab = tab();
        for (String url : PageAnswers.LOADED) {
            if (url.startsWith("javascript:")) {
                System.out.println(url);
            }
        }
        if (tab.getUrl() != null && tab.getUrl().startsWith("javascript:")) {
            tab.loadUrl(page); // the host's WebView keeps the last javascript: load as its URL; a device keeps the page
        }
        PageAnswers.LOADED.clear();
        // Only the latest toast's text is printed, even if several were shown since the last
        // report.
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog is printed once, when it is first seen showing.
        if (d != null && d != dialog && d.isShowing()) {
            dialog = d;
            System.out.println("dialog:");
            print(d.getWindow().getDecorView(), "  ");
        }
        // Each started intent is drained and printed; only those naming a component in this app's
        // package are opened.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i);
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                open(i);
            }
        }
        // The tab position is 1-based, so a tab missing from the list prints as 0.
        System.out.println("tab " + (top.mWidgetManager.getWidgetList().indexOf(tab) + 1) + "/" + top.mWidgetManager.getWidgetList().size() + ": " + page);
    }
}
