/*
 * Shows a bookmark screen in two parts: a flat list of saved bookmarks read from SdeUiSharedData,
 * and one expandable group of container entries passed in through the launching intent's "XML"
 * extra. init() rebuilds both from scratch at creation and again after each edit or delete. It
 * keeps two index-aligned lists: one holds full stored keys, and the other holds display titles
 * taken from after the "!!!" separator. Taps and open menu choices end in createResultIntent,
 * which returns the chosen URL and title with a result code for the current view or a new tab,
 * then finishes. Edit and delete go through dialogs that write to SdeUiSharedData, and an
 * "all_end" broadcast closes the screen; onResume sends that broadcast itself when USB debugging
 * is detected under the security setting.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogOperation;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * ブックマーク一覧画面
 * 
 */
public class SdeCntlBookmarksListActivity extends Activity {

    private static final String TAG = "SdeCntlBookmarksListActivity";  /**クラス名*/
    /**
     * Receiver for the app-wide "all_end" broadcast; it is registered in onCreate and unregistered
     * in onDestroy, so it lives for the whole activity lifetime.
     */
    private BroadcastReceiver mBroadcastReceiver = null;    /**ブロードキャストレシーバー*/

    /**
     * Key under which the single group header text is stored; the group adapter binds it through
     * its from-array.
     */
    private static final String TITLE = "title";
    /**
     * Mode value for opening in the current view; the only other mode createResultIntent handles
     * is the literal "NEW".
     */
    private static final String CURRENT = "CURRENT";

    /**コンテキストメニュー：ブックマークを開く */
    private static final int MENU_OPEN = Menu.FIRST;

    /**コンテキストメニュー：新規タブにブックマークを開く */
    private static final int MENU_OPEN_IN_TAB = Menu.FIRST + 1;

    /**コンテキストメニュー：ブックマークを編集 */
    private static final int MENU_EDIT_BOOKMARK = Menu.FIRST + 2;

    /**コンテキストメニュー：ブックマークを削除 */
    private static final int MENU_DELETE_BOOKMARK = Menu.FIRST + 3;

    /**展開可能リストビューレイアウトのデフォルト位置 */
    private final static int DEFAULT_BOUNDS = 60;

    /**
     * Container entries from the intent's "XML" extra, keyed "prefix!!!title" with URL strings as
     * values; init() needs it non-null, so the launching intent must carry that extra.
     */
    private ContentValues mContentXML = null;           /**コンテナ*/
    /**
     * Holds the full stored key under TITLE and stays index-aligned with mBookmarkListForDisplay,
     * so one row position names the same bookmark in both lists.
     */
    private List<Map<String, String>> mBookmarkListIN = null;               /**ブックマーク一覧　内部的に使用*/

    /**
     * Rows shown in the flat list, with only the part of the key after the separator as TITLE.
     */
    private List<Map<String, String>> mBookmarkListForDisplay = null;       /**ブックマーク一覧　表示用*/
    private ExpandableListView mBookmarkExpandableListView = null;      /**展開可能リストビュー*/
    private ListView mBookmarkListView = null;                          /**リストビュー*/

    /**
     * Adapter for the expandable list; its one group holds the container entries as children.
     */
    private SimpleExpandableListAdapter mAdapter = null;                /**展開可能リストビューアダブター*/
    private View mEmptyView = null;                                     /**空表示*/

    /**
     * Two header maps for the single group; each group click swaps one for the other in the group
     * data so the header text follows the shown or hidden state.
     */
    private Map<String, String> mParentDataForCloseState = null;        /**展開可能リストアダプター親要素*/
    private Map<String, String> mParentDataForOpenState = null;

    private int                 mCopyPaste = 0;                             /**コピペ可否*/

    /**
     * ブックマーク一覧画面アクティビティ作成
     * 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SdeCmnLogTrace.d(TAG, "onCreate#IN");
        super.onCreate(savedInstanceState); {

        // Must run before setContentView below, since window features can't be requested once
        // content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);    /** タイトルを表示させないにする。*/

        Intent intent = getIntent();
        // Any non-zero SCREEN_CAPTURE extra sets FLAG_SECURE, which keeps the window out of
        // screenshots and screen recordings.
        if (intent.getIntExtra("SCREEN_CAPTURE", 0) != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        /** ブックマークリストのレイアウトをセット*/
        // A value of 1 turns off the text selection action mode in the edit dialog.
        mCopyPaste = intent.getIntExtra("copy_paste", 0);
        setContentView(R.layout.bookmarks_list_activity);
        mEmptyView = findViewById(R.id.BookmarksListActivity_EmptyTextView);
        mBookmarkListView = (ListView)findViewById(R.id.BookmarksListActivity_List);
        // With an empty adapter the ListView shows mEmptyView and hides itself; the group click
        // handler in init() relies on which of the two ends up visible.
        mBookmarkListView.setEmptyView(mEmptyView);

        /** リストビューのリスナ */
        mBookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {

                // The position indexes mBookmarkListIN, not the display list, so the URL lookup
                // uses the full stored key; init() fills both lists in the same order.
                String titleStr = mBookmarkListIN.get(index).get("TITLE");
                String urlStr = SdeUiSharedData.getBookmarkUrl(getApplicationContext(), titleStr);
                // A key with no stored URL makes the tap do nothing, and the screen stays open.
                if (urlStr == null) {
                    return;
                }
                createResultIntent(urlStr, titleStr, CURRENT);
            }
        });

        /** コンテキストメニュー登録 */
        mBookmarkExpandableListView = (ExpandableListView) findViewById(R.id.expandableListView1);
        // Both lists share onCreateContextMenu and onContextItemSelected, which tell them apart by
        // the type of menu info.
        registerForContextMenu(mBookmarkExpandableListView);
        registerForContextMenu(mBookmarkListView);

        /** レシーバーをインテントに登録 */
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenlabex.jp.sbrowser4android.all_end");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /** 全終了のブロードキャストを受信した場合は、画面を終了する */
                finish();
            }
        };
        //レシーバーフラグ：RECEIVER_NOT_EXPORTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, the receiver is registered as not exported, so only broadcasts
            // from within the app reach it.
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }

        // Runs after the views are found and the list listener is set; it reads the "XML" extra
        // and attaches both adapters.
        init();
        }
        SdeCmnLogTrace.d(TAG, "onCreate#OUT");
    }

    /**
     * コンテキストメニュー生成
     * @param menu コンテキストメニュー
     * @param v　ビュー
     * @param menuInfo メニュー情報
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        SdeCmnLogTrace.d(TAG, "onCreateContextMenu#IN");

        super.onCreateContextMenu(menu, v, menuInfo);
        // A long press on the flat ListView supplies AdapterContextMenuInfo, so the cast throws
        // ClassCastException, and the catch block builds that list's full menu of open, open in
        // tab, edit and delete.
        try {
            /** 拡張リストビュークリック */
            ExpandableListView.ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            /** 子要素の場合のみメニューを表示する。*/
            if (ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                // Only child rows of the expandable list get the two open actions; a long press on
                // the group header adds no items, and container entries are never offered edit or
                // delete.
                menu.add(0, MENU_OPEN, 0, R.string.boolmarklist_menu_new);
                menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.boolmarklist_menu_new_tab);
            }

        } catch (ClassCastException e) {
            /** リストビュークリック */
            menu.add(0, MENU_OPEN, 0, R.string.boolmarklist_menu_new);
            menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.boolmarklist_menu_new_tab);
            menu.add(0, MENU_EDIT_BOOKMARK, 0, R.string.boolmarklist_menu_edit);
            menu.add(0, MENU_DELETE_BOOKMARK, 0, R.string.boolmarklist_menu_delete);
        }
        SdeCmnLogTrace.d(TAG, "onCreateContextMenu#OUT");
    }
    
    /**
     * コンテキストメニュー　アイテム選択時イベント
     * @param item 選択アイテム
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SdeCmnLogTrace.d(TAG, "onContextItemSelected#IN");
        String titleStr = null;
        String urlStr = null;
        String titleStrIN = null;

        // The flat-list cast is tried first here; an ExpandableListContextMenuInfo makes it fail,
        // and control moves to the catch block.
        try {
            /** リストビュークリック */
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final int index = info.position;
            titleStr = mBookmarkListForDisplay.get(index).get("TITLE");
            // titleStrIN keeps the full key that edit and delete need; it stays null on the
            // expandable path, which offers only the two open actions.
            titleStrIN = mBookmarkListIN.get(index).get("TITLE");
            urlStr = mBookmarkListForDisplay.get(index).get("URL");

        } catch (ClassCastException e) {
            /** 拡張リストビュークリック */
            ExpandableListView.ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            // Reads from group 0, the only group init() creates.
            Map<String, String> tmpMap = (Map<String, String>)mAdapter.getChild(0, (int)(expandableListContextMenuInfo.packedPosition));
            urlStr = tmpMap.get("URL");
            titleStr = tmpMap.get("TITLE");
        }

        SdeCmnLogTrace.d(TAG, "TITLE = " + titleStr);
        SdeCmnLogTrace.d(TAG, "URL = " + urlStr);

        /** 
         * メニューID
         * 1：現在の画面に表示
         * 2：新規タブに表示
         * 3：編集
         * 4：削除 */
        switch(item.getItemId()) {
        /** 現在の画面に表示 */
        case MENU_OPEN:
            SdeCmnLogTrace.d(TAG, "MENU_OPEN#IN");
            createResultIntent(urlStr, titleStr, CURRENT);
            SdeCmnLogTrace.d(TAG, "MENU_OPEN#OUT");
            break;
            /** 新規タブに表示 */
        case MENU_OPEN_IN_TAB:
            SdeCmnLogTrace.d(TAG, "MENU_OPEN_IN_TAB#IN");
            // The literal "NEW" selects the new-tab result code in createResultIntent.
            createResultIntent(urlStr, titleStr, "NEW");
            SdeCmnLogTrace.d(TAG, "MENU_OPEN_IN_TAB#OUT");
            break;
            /** 編集 */
        case MENU_EDIT_BOOKMARK:
            SdeCmnLogTrace.d(TAG, "MENU_EDIT_BOOKMARK#IN");
            // init() rebuilds both lists from storage before the dialog opens; titleStrIN was read
            // beforehand, so the dialog still gets the long-pressed entry's key.
            init();
            editBookmark(titleStrIN, urlStr);
            SdeCmnLogTrace.d(TAG, "MENU_EDIT_BOOKMARK#OUT");
            break;
            /** 削除 */
        case MENU_DELETE_BOOKMARK:
            // Only opens a confirmation dialog; removal and the rebuild happen when OK is pressed.
            deleteBookmark(titleStrIN);
            break;
        }
        SdeCmnLogTrace.d(TAG, "onContextItemSelected#OUT");
        return false;
    }

    /**
     * 初期化
     */
    private void init() {
        SdeCmnLogTrace.d(TAG, "init#IN");

        /**ブックマークを取得*/
        Intent intent = getIntent();
        // Without extras, mContentXML keeps its earlier value, which is null on the first call,
        // and the keySet call below would then throw.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            /** コンテナ情報を取得する。*/ 
            mContentXML             = extras.getParcelable("XML");
       }
        // currentTitle and currentUrl are only logged.
        String currentTitle = intent.getStringExtra("TITLE");
        String currentUrl = intent.getStringExtra("URL");
        SdeCmnLogTrace.d(TAG, "init#currentTitle = " + currentTitle);
        SdeCmnLogTrace.d(TAG, "init#currentUrl = " + currentUrl);

        Map<String, String> tmpMap = SdeUiSharedData.getBookmarkAllKey(getApplicationContext());
        // Copying into a TreeMap sorts the bookmarks by their whole stored key, so the prefix
        // before the separator decides the order before the title does.
        Map<String, String> favoriteMap = new TreeMap<String, String>(tmpMap);
        // ソートのためコンテナをSetに変換する
        Set<String>contentKeySet = mContentXML.keySet();
        // Container keys are sorted the same way, and this same sorted set drives the child rows
        // built further down.
        Set<String> sortedContentKeySet = new TreeSet<String>(contentKeySet);
        List<String> unManageIdList = new ArrayList<String>();
        /** コンテナのタイトル取得 */
        for(String titleStr : sortedContentKeySet) {
            unManageIdList.add(titleStr.split("!!!", 0)[1]);
        }
        // New lists on each call; the flat-list adapter is replaced further down, so the old rows
        // are dropped.
        mBookmarkListIN = new ArrayList<Map<String, String>>();
        mBookmarkListForDisplay = new ArrayList<Map<String, String>>();

        SdeCmnLogTrace.d(TAG, "favoriteMap size " + favoriteMap.keySet().size());
        if(favoriteMap.keySet().size() != 0) {

            // Each key needs text after the separator, or splitKey[1] throws
            // ArrayIndexOutOfBoundsException; split with limit 0 drops trailing empty parts, so
            // "A!!!" gives length 1. "A!!!News" gives {"A", "News"}, which yields IN title
            // "A!!!News" and display title "News" with the same URL.
            for(String key : favoriteMap.keySet()) {
                /** "!!!"でタイトルを分解し、分解された配列のサイズを判定*/
                String[] splitKey = key.split("!!!", 0);
                SdeCmnLogTrace.d(TAG, "splitKey size = " + splitKey.length);
                SdeCmnLogTrace.d(TAG, "splitKey[0] = " + splitKey[0]);
                SdeCmnLogTrace.d(TAG, "splitKey[1] = " + splitKey[1]);
                Map<String, String> favoriteMapIn = new HashMap<String, String>();
                favoriteMapIn.put("TITLE", key);
                favoriteMapIn.put("URL", favoriteMap.get(key));

                Map<String, String> favoriteMapForDisplay = new HashMap<String, String>();
                favoriteMapForDisplay.put("TITLE", splitKey[1]);
                favoriteMapForDisplay.put("URL", favoriteMap.get(key));
                // タイトルとURLの情報をリストに追加していく
                mBookmarkListIN.add(favoriteMapIn);
                mBookmarkListForDisplay.add(favoriteMapForDisplay);
            }
        }

        /** リストビューの設定を行う。*/
        SdeCntBookmarkAdapter bookmarkListViewAdapter = new SdeCntBookmarkAdapter(
                this,
                mBookmarkListForDisplay, 
                android.R.layout.simple_list_item_2,
                new String[] {"TITLE", "URL"},
                new int[] {android.R.id.text1, android.R.id.text2, mBookmarkListForDisplay.size()},
                mBookmarkListForDisplay.size());

        // Rows use the two-line system layout, binding TITLE to text1 and URL to text2 from the
        // display list; setting a new adapter here is how each init() call refreshes the list
        // after an edit or delete.
        mBookmarkListView.setAdapter(bookmarkListViewAdapter);

        // parentDataList holds exactly one group, starting with the closed-state header; the group
        // click listener captures this list and swaps the header map inside it.
        List<Map<String, String>> parentDataList = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> childDataList = new ArrayList<List<Map<String, String>>>();
        mParentDataForCloseState = new HashMap<String, String>();
        // The close-state map carries the boolmarklist_parent_open string and the open-state map
        // the _close string, each with a leading space.
        mParentDataForCloseState.put(TITLE, " " + getString(R.string.boolmarklist_parent_open));

        mParentDataForOpenState = new HashMap<String, String>();
        mParentDataForOpenState.put(TITLE, " " + getString(R.string.boolmarklist_parent_close));
        parentDataList.add(mParentDataForCloseState);
        List<Map<String, String>> childData = new ArrayList<Map<String, String>>();
        for(String titleStr : sortedContentKeySet) {
            /** コンテナのURL取得 */
            String[] splitTitle = titleStr.split("!!!", 0);
            // Each container key becomes one child row, titled with the part after the separator,
            // and its value, cast to String, becomes the URL; a key with no text after the
            // separator throws here.
            String urlStr = (String) mContentXML.get(titleStr);
            Map<String, String> childMap = new HashMap<String, String>();
            childMap.put("TITLE", splitTitle[1]);
            childMap.put("URL", urlStr);
            childData.add(childMap);
        }
        childDataList.add(childData);
        // Group rows bind the TITLE key to text1 of the one-line expandable item; child rows use
        // the same two-line layout as the flat list.
        mAdapter = new SimpleExpandableListAdapter(
                this,
                parentDataList,
                android.R.layout.simple_expandable_list_item_1,
                new String[] { TITLE },
                new int[] { android.R.id.text1 },
                childDataList,
                android.R.layout.simple_list_item_2,
                new String[] { "TITLE", "URL" },
                new int[] { android.R.id.text1, android.R.id.text2 });

        float deviceDensity = getResources().getDisplayMetrics().density;
        SdeCmnLogTrace.d(TAG, "density = " + deviceDensity);
        // Indicator bounds are 60 dp converted to pixels, so density 3.0 gives 180 px and density
        // 2.75 gives 165 px.
        mBookmarkExpandableListView.setIndicatorBoundsRelative(0, (int)(DEFAULT_BOUNDS * deviceDensity));
        Drawable indicator = getResources().getDrawable(R.drawable.bookmark_indecator_selector);
        mBookmarkExpandableListView.setGroupIndicator(indicator);
        mBookmarkExpandableListView.setAdapter(mAdapter);

        /** 拡張リストビューのリスナ */
        mBookmarkExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            /** 選択されたブックマークを読み込み*/
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The clicked child's map gives the URL and title, which go back to the caller for
                // the current view; createResultIntent then finishes the activity.
                Map<String, String> tmpMap = (Map<String, String>)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                String urlStr = tmpMap.get("URL");
                String titleStr = tmpMap.get("TITLE");
                createResultIntent(urlStr, titleStr, CURRENT);
                return false;
            }
        });

        // グループクリック時の開閉処理
        mBookmarkExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            /**
             * 展開可能リストグループをクリックでブックマーク一覧を展開
             */
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The same view as mBookmarkListView. With no bookmarks, setEmptyView keeps the
                // empty view VISIBLE and the list GONE, so the first two branches toggle the empty
                // view between VISIBLE and INVISIBLE; with bookmarks, the empty view is GONE, and
                // the last two branches toggle the list between VISIBLE and GONE.
                ListView bookmarkListView        = (ListView)findViewById(R.id.BookmarksListActivity_List);

                /** 空表示時表示の場合はINVISIBLEに設定する。*/
                if (mEmptyView.getVisibility() == View.VISIBLE) {
                    mEmptyView.setVisibility(View.INVISIBLE);
                    // Remove then add keeps the group data at one map and swaps the header to the
                    // open-state text.
                    parentDataList.remove(mParentDataForCloseState);
                    parentDataList.add(mParentDataForOpenState);
                /** 空表示INVISIBLEの場合は空表示を表示する。*/
                } else if (mEmptyView.getVisibility() == View.INVISIBLE) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    parentDataList.remove(mParentDataForOpenState);
                    parentDataList.add(mParentDataForCloseState);

                /** リストビュー表示の場合は非表示に設定する。*/
                } else if (bookmarkListView.getVisibility() == View.VISIBLE) {
                    bookmarkListView.setVisibility(View.GONE);
                    parentDataList.remove(mParentDataForCloseState);
                    parentDataList.add(mParentDataForOpenState);

                /** リストビュー非表示の場合は表示する*/
                } else if (bookmarkListView.getVisibility() == View.GONE) {
                    bookmarkListView.setVisibility(View.VISIBLE);
                    parentDataList.remove(mParentDataForOpenState);
                    parentDataList.add(mParentDataForCloseState);
                }
                // Returning false leaves the expand or collapse to the ExpandableListView, so the
                // container group opens on the same click that hides the flat list.
                return false;
            }
        });
        SdeCmnLogTrace.d(TAG, "init#OUT");
    }

    /**
     * 処理後アクティビティへパラメータを渡す
     * @param urlIN URL
     * @param titleIN タイトル
     * @param modeStrIN モード「CURRENT」「NEW」
     */
    private void createResultIntent(String urlIN, String titleIN, String modeStrIN) {
        SdeCmnLogTrace.d(TAG, "createReturnInten#IN#url = " + urlIN + " title = " + titleIN + " type = " + modeStrIN);
        // The result extras carry the URL under BOOKMARK_URL and the title under TITLE.
        Bundle bundle = new Bundle();
        bundle.putString("BOOKMARK_URL", urlIN);
        bundle.putString("TITLE", titleIN);
        Intent intent = new Intent();
        intent.putExtras(bundle);

        /** 
         * カレントウィンドウの場合
         * 遷移の操作ログを出力する*/
        if (modeStrIN.equals("CURRENT")) {
            // Only the current-view mode writes a transition entry to the operation log.
            SdeCmnLogTrace.d(TAG, "createReturnIntent#CURRENT#IN");
            SdeCmnLogOperation.transition(getBaseContext(), urlIN);
            setResult(SdeUiVarSpec.RESULT_CODE_BOOKMARK_LIST_ACTIVITY_OPEN, intent);
            SdeCmnLogTrace.d(TAG, "createReturnIntent#CURRENT#OUT");
        } else if (modeStrIN.equals("NEW")) {
            SdeCmnLogTrace.d(TAG, "createReturnIntent#NEW#IN");
            setResult(SdeUiVarSpec.RESULT_CODE_BOOKMARK_LST_ACTIVITY_NEW_TAB, intent);
            SdeCmnLogTrace.d(TAG, "createReturnIntent#OUT");

        }
        // Every path ends the activity here; a mode other than "CURRENT" or "NEW" sets no result,
        // yet the activity still finishes.
        finish();
        SdeCmnLogTrace.d(TAG, "createReturnIntent#OUT");
    }

    /**
     * ブックマーク編集処理
     * @param titleIN ブックマークタイトル（HIDDEN情報と融合）
     * @param urlIN URL
     */
    public void editBookmark(String titleIN, String urlIN) {
        SdeCmnLogTrace.d(TAG, "editBookmark#IN");
        // The inflated view goes into the dialog below, so no parent is given.
        View view = LayoutInflater.from(this).inflate(R.layout.bookmarklayout, null);
        //コピペ可否に応じて選択メニューを制御する。
        /** ブックマークタイトル */
        final EditText titleEditText = (EditText)view.findViewById(R.id.bookmark_title);
        // This callback and the matching one on the URL field decide whether the text selection
        // menu opens at all.
        titleEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the selection menu needs no update.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {               
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false from onCreateActionMode cancels the selection action mode, so
                // with copy_paste at 1 long-press copy and paste are blocked and a toast explains
                // why; any other value allows the normal menu.
                if (mCopyPaste == 1) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_longtap), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
        
        /** URL */
        final EditText urlEditText = (EditText)view.findViewById(R.id.bookmark_url);        
        // Same rule as on the title field, applied to the URL field.
        urlEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {               
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (mCopyPaste == 1) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_longtap), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        /** メッセージ表示 */
        final TextView messageTextView = (TextView)view.findViewById(R.id.msg);

        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 編集画面のダイアログ作成 title(conf) 
        builder.setTitle(R.string.conf);
        builder.setView(view);
        builder.setCancelable(false);

        String message = getString(R.string.update_msg_bookmark);
        messageTextView.setText(message);
        // titleIN is the full key: index 0 is kept to rebuild the key on save, and index 1 fills
        // the title field, so "A!!!News" shows "News".
        String[] splitTitle = titleIN.split("!!!", 0);
        titleEditText.setText(splitTitle[1]);        
        urlEditText.setText(urlIN);

        // The buttons get null listeners here and real ones after show(), so a failed check leaves
        // the dialog open instead of closing it automatically.
        builder.setPositiveButton(R.string.okay, null);
        builder.setNegativeButton(R.string.cancel, null);

        // show() creates the buttons; getButton would return null before it.
        final AlertDialog dlg = builder.show();

        // EditBookmarkのOKボタン
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    /**タップログの出力*/
                    SdeCmnLogOperation.tapBtn(getApplicationContext(), "EditBookMarkBtn");

                    String modifiedUrlStr = urlEditText.getText().toString();
                    String modifiedTitleStr = titleEditText.getText().toString();


                    // Either field being empty shows an error and keeps the dialog open.
                    if ((modifiedUrlStr.equals("")) || (modifiedTitleStr.equals(""))) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.error_bookmark_empty, Toast.LENGTH_SHORT);
                        toast.show();                            
                    } else {
                        // コンテナのタイトルとの重複を確認する
                        for (String keyStr : mContentXML.keySet()) {
                            // Any container whose title equals the new title rejects the save,
                            // even when the title was left unchanged.
                            SdeCmnSecurityProfileParser securityParser = new SdeCmnSecurityProfileParser(getApplicationContext());
                            String urlStr = securityParser.getUrl(keyStr.split("!!!", 0)[1]);
                            if (modifiedTitleStr.equals(keyStr.split("!!!", 0)[1])) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.error_bookmark_title_exist, Toast.LENGTH_SHORT);
                                toast.show();            
                                return;
                            }
                        }
                        //既存ブックマークのタイトルとの重複を確認する
                        Map<String,String> favoriteMap = SdeUiSharedData.getBookmarkAllKey(getApplicationContext());
                        for(String key : favoriteMap.keySet()) {
                            String url = SdeUiSharedData.getBookmarkUrl(getApplicationContext(), key);
                            // A bookmark with the same display title rejects the save, unless the
                            // new title equals the edited bookmark's current title, so keeping the
                            // old name passes.
                            if (modifiedTitleStr.equals((key.split("!!!", 0)[1])) && !modifiedTitleStr.equals(splitTitle[1])) {                            
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.error_bookmark_title_exist, Toast.LENGTH_SHORT);
                                toast.show();

                            return;
                            }
                        }

                        // Remove then add renames the entry and keeps the prefix before the
                        // separator, so renaming "A!!!News" to "Daily" stores "A!!!Daily" with the
                        // field's URL.
                        SdeUiSharedData.removeBookmark(getApplicationContext(), titleIN);
                        SdeUiSharedData.addBookmark(getApplicationContext(), splitTitle[0] + "!!!" + titleEditText.getText().toString(), urlEditText.getText().toString());
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // Rebuilds both lists so the flat list shows the edited entry before the
                        // dialog closes.
                        init();
                        dlg.dismiss();

                        Toast toast = Toast.makeText(getApplicationContext(), R.string.edit_bookmark, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });
        // EditBookmarkのCancelボタン
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancel hides the keyboard and closes without writing anything.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    dlg.dismiss();
                }
            });
            
            SdeCmnLogTrace.d(TAG, "editBookmark#OUT");
    }

    /**
     * ブックマーク削除
     * @param titleIN ブックマークタイトル(HIDDEN情報と融合)
     */
    private void deleteBookmark(String titleIN) {
        SdeCmnLogTrace.d(TAG, "deleteBookmark#IN");
        /** ダイアログを作成*/
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Non-cancelable, so only OK or Cancel closes the dialog.
        builder.setCancelable(false);
        /** ダイアログのタイトルを設定（基本Conf)*/
        builder.setTitle(R.string.conf);
        /** ダイアログのメッセージを設定*/
        builder.setMessage(R.string.conf_delete_bookmark);
        /** ダイアログのアイコン設定*/
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        /** ダイアログに"OK"ボタンを表示*/
        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            /** ダイアログで"OK"ボタンが押された際のイベント処理*/
            public void onClick(DialogInterface dialog, int whichButton) {
                SdeCmnLogTrace.d(TAG, "MENU_DELETE_BOOKMARK#IN");
                // Removes the bookmark by its full stored key, then init() rebuilds both lists so
                // the row disappears.
                SdeUiSharedData.removeBookmark(getApplicationContext(), titleIN);

                init();

                Toast toast = Toast.makeText(getApplicationContext(), R.string.delete_bookmark, Toast.LENGTH_SHORT);
                toast.show();

                SdeCmnLogTrace.d(TAG, "MENU_DELETE_BOOKMARK#OUT");

            }
        });
        /** ダイアログに"Cancel"ボタンを表示*/
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            /** ダイアログで"Cancel"ボタンが押された際のイベント処理*/
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        /** ダイアログを表示*/
        if(!isFinishing()) {
            // The dialog is skipped when the activity is already finishing.
            builder.show();
        }
        SdeCmnLogTrace.d(TAG, "deleteBookmark#OUT");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    //利用制御
    protected void onResume() {
        //利用制御対象(USBデバッグモード)
        SdeCmnLaunchMonitor launchMonitor     = new SdeCmnLaunchMonitor(this);

        // The check repeats on every resume, but only when the stored USB debug setting equals 1.
        if (SdeUiSharedData.getSecurityInfo(this, SdeUiSharedData.SECURITY_PARAMS.USB_DEBUG_MODE) == 1) {
            if (launchMonitor.isUsbDebugMode()) {
                /** ブロードキャストを送信し画面を全て終了させる*/
                Intent intent = new Intent("com.zenlabex.jp.sbrowser4android.all_end");
                //intentのpackage指定
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From Android 13 on, the broadcast is limited to this app's package, which
                    // the not-exported receivers accept.
                    intent.setPackage(getApplicationContext().getPackageName());
                }
                // This is the action the receiver from onCreate listens for, so this screen
                // finishes as well, along with any other receiver for it.
                sendBroadcast(intent);

                // Records the USB-debug reason in the static reason_ field of SdeCntlActivity.
                SdeCntlActivity.reason_ = SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_USB_DEBUG;
            }
        }
        super.onResume();
    }
}
