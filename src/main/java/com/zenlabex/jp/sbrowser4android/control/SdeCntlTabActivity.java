/*
 * Shows the tab list held by the static TAB_WIDGET_MANAGER in a NavTabScroller, scrolled to the
 * index passed in the SELECT_TAB_POSITION extra. Swiping a tab away deletes its widget, tears down
 * its WebView and shifts the selected index so it still points at the same tab. A back press
 * returns the selected index under the same extra key as a RESULT_OK result, unless
 * TabAdapter.isRemoving is set. TAB_WIDGET_MANAGER must be assigned before this activity is
 * created, because onCreate and the listener use it without a null check.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogOperation;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetManager;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;
import com.zenlabex.jp.sbrowser4android.ui.tab.NavTabScroller;
import com.zenlabex.jp.sbrowser4android.ui.tab.TabAdapter;

public class SdeCntlTabActivity extends SdeCntlActivity {

    private final String TAG = getClass().getSimpleName();

    private NavTabScroller mScroller;

    public static SdeUiWidgetManager TAB_WIDGET_MANAGER;

    /**
     * Index of the selected tab: it is set from the intent, adjusted on each removal and returned
     * by onBackPressed.
     */
    private int position = 0;

    /**
     * Stays true when the package has no launch intent.
     */
    private boolean isHomeApp = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SdeCmnLogTrace.d(TAG, "onCreate#IN");

        setContentView(R.layout.nav_screen);
        // 自身がホームアプリかどうかの判定
        if (getBaseContext().getPackageManager().getLaunchIntentForPackage(getPackageName()) != null) {
            // The app counts as a home app only when its launch intent lacks the LAUNCHER
            // category.
            isHomeApp = !getBaseContext().getPackageManager().getLaunchIntentForPackage(getPackageName()).getCategories().contains(Intent.CATEGORY_LAUNCHER);
        }

        // Set Screen Capture
        if (getIntent().getIntExtra("SCREEN_CAPTURE", 0) != 0) {
            // Set Screen Capture Prohibition
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        position = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is absent.
            position = extras.getInt("SELECT_TAB_POSITION");
        }
        mScroller = findViewById(R.id.scroller);
        mScroller.setAdapter(new TabAdapter(SdeCntlTabActivity.this, TAB_WIDGET_MANAGER), position);

        // タブの削除処理
        mScroller.setOnRemoveListener(new NavTabScroller.OnRemoveListener() {
            @Override
            public void onRemovePosition(int position) {
                SdeCmnLogOperation.tapBtn(getApplicationContext(), "TabListEdgeSwipe");
                // The last remaining tab is never removed. If the app is not a home app a finish
                // message is shown; otherwise the swipe is ignored.
                if(1 >= TAB_WIDGET_MANAGER.getWidgetList().size()){
                    if(!isHomeApp) {
                        showFinishMessage();
                    }
                } else {
                    // A negative position is only logged, and nothing is deleted.
                    if(0 > position) {
                        SdeCmnLogTrace.d(TAG,"position illegal:"+position);
                    } else {
                        SdeUiWidgetWebView removedWidget = TAB_WIDGET_MANAGER.getWidgetIndex(position);
                        // Delete history
                        removedWidget.clearHistory();
                        // History is cleared and window.close() runs while the widget is still
                        // live, before it is deleted from the manager and destroyed.
                        removedWidget.loadUrl("javascript:window.close();");

                        TAB_WIDGET_MANAGER.deleteWidgetIndex(position);

                        if(TAB_WIDGET_MANAGER.getWidgetList().size() == 0) {
                            finish();
                        }
                        // 選択中タブが削除された場合
                        if(SdeCntlTabActivity.this.position == position) {
                            // 1つ前のタブを選択状態にする。
                            if(position > 0) {
                                // If the selected tab itself is removed, the previous tab is
                                // selected: removing index 2 while 2 is selected selects 1.
                                // Removing index 0 keeps 0, which now points at the former tab 1.
                                SdeCntlTabActivity.this.position = position - 1;
                            } else {
                                SdeCntlTabActivity.this.position = position;
                            }
                        }
                        else {
                            // 選択中タブの順番が変わる場合
                            if(position < SdeCntlTabActivity.this.position) {
                                // Removing a tab before the selected one shifts the index down, so
                                // the same tab stays selected: with 3 selected, removing 1 gives
                                // 2.
                                SdeCntlTabActivity.this.position -= 1;
                            }
                        }

                        // WebViewの解放
                        ViewGroup parent = (ViewGroup) removedWidget.getParent();
                        // The WebView is detached from its parent before destroy(), which is
                        // called last.
                        if (parent != null) {
                            parent.removeView(removedWidget);
                        }
                        removedWidget.removeAllViews();
                        removedWidget.destroy();
                    }
                }
            }
        });

        SdeCmnLogTrace.d(TAG, "onCreate#OUT");
    }

    /**
     * Select tab
     * @param position
     */
    public void selectTab(int position) {

        // The caller reads SELECT_TAB_POSITION from this RESULT_OK intent to learn which tab was
        // chosen.
        SdeCmnLogTrace.d(TAG, "selectTab#IN" + " position:" + position);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("SELECT_TAB_POSITION", position);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();

        SdeCmnLogTrace.d(TAG, "selectTab#OUT");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared removal flag is reset on each resume, so back presses work again.
        TabAdapter.isRemoving = false;
    }

    /**
     * 端末上に管理されているウィンドウをクローズ
     */
    @Override
    public void logout() {
        // Every widget in the shared manager is deleted before the screen closes.
        TAB_WIDGET_MANAGER.deleteAllWidget();
        finish();
    }

    /**
     * タブ削除中でなければ選択中のタブを選択して終了
     */
    @Override
    public void onBackPressed() {

        SdeCmnLogTrace.d(TAG,"onBackPressed#IN");
        // Back presses are ignored while TabAdapter.isRemoving is set.
        if(TabAdapter.isRemoving) {
            return;
        }
        selectTab(position);
        SdeCmnLogTrace.d(TAG,"onBackPressed#OUT");
    }
}
