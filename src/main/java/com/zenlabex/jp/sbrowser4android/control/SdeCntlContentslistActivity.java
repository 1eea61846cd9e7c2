/*
 * Shows the entries of the app's indelible contents directory as a two-line list and hands the
 * chosen entry back to the calling activity as an offline URL. init builds mContentsList from the
 * directory, and both the item-click listener and the context menu read that list by row position
 * before passing the entry to createResultIntent. createResultIntent sets a result code for the
 * current tab or for a new tab and then finishes. A receiver for the all_end action is registered
 * in onCreate and unregistered in onDestroy, and it closes the screen whenever that action is
 * broadcast. onResume sends the same broadcast itself when the USB debug check fires.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdeCntlContentslistActivity extends Activity {

	private static final String TAG = "SdeCntlContentslistActivity";
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Filled by init with one map per directory entry, holding TITLE and URL keys. List positions
	 * match ListView row positions, which the click and context-menu handlers rely on.
	 */
	private List<Map<String, String>> mContentsList = null;
	private ListView mContentsListView = null;
	private View mEmptyView = null;
	private Map<String, String> mParentDataForOpenState = null;
	private static final int MENU_OPEN_IN_TAB = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SdeCmnLogTrace.d(TAG, "onCreate#IN");
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because the platform rejects window feature requests
		// once content has been added.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		Intent intent = this.getIntent();
		// A nonzero SCREEN_CAPTURE extra marks the window secure, which blocks screenshots and
		// screen recording of this list. A missing extra defaults to 0 and leaves capture allowed.
		int screenCap = intent.getIntExtra("SCREEN_CAPTURE", 0);
		if (screenCap != 0) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.contentslist_activity);
		mEmptyView = findViewById(R.id.contentsListActivity_EmptyTextView);
		mContentsListView = (ListView)findViewById(R.id.contentsListActivity_List);
		mContentsListView.setEmptyView(mEmptyView);

		mContentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				String title = mContentsList.get(position).get("TITLE");
				String url = mContentsList.get(position).get("URL");
				// A row without a URL leaves the screen open and sets no result.
				if (url == null) {
					return;
				}

				// Tapping a row opens the entry in the current tab, while the context menu path
				// passes "NEW" instead.
				createResultIntent(url, title, "CURRENT");
			}

		});

		registerForContextMenu(mContentsListView);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenlabex.jp.sbrowser4android.all_end");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// From Android 13 the receiver is registered as not exported, so only broadcasts from this
		// app reach it. The sender in onResume addresses its broadcast to this package on the same
		// versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){// Android 13 or later
			registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(mBroadcastReceiver, filter);
		}

		this.init();
		SdeCmnLogTrace.d(TAG, "onCreate#OUT");

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		SdeCmnLogTrace.d(TAG, "onCreateContextMenu#IN");
		super.onCreateContextMenu(menu, v, menuInfo);
		// This is the only context-menu item, and onContextItemSelected maps its id to a new-tab
		// result.
		menu.add(Menu.NONE, MENU_OPEN_IN_TAB, Menu.NONE, R.string.boolmarklist_menu_new_tab);
		SdeCmnLogTrace.d(TAG, "onCreateContextMenu#OUT");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SdeCmnLogTrace.d(TAG, "onContextItemSelected#IN");
		// The menu info position is the long-pressed row and is used to index mContentsList
		// directly.
		AdapterView.AdapterContextMenuInfo listItem = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		String title = mContentsList.get(listItem.position).get("TITLE");
		String url = mContentsList.get(listItem.position).get("URL");

		SdeCmnLogTrace.d(TAG, "TITLE = " + title);
		SdeCmnLogTrace.d(TAG, "URL = " + url);

		switch (item.getItemId()) {
		case MENU_OPEN_IN_TAB:
			SdeCmnLogTrace.d(TAG, "MENU_OPEN_IN_TAB#IN");
			createResultIntent(url, title, "NEW");
			SdeCmnLogTrace.d(TAG, "MENU_OPEN_IN_TAB#OUT");
			break;
		default:
			break;
		}
		SdeCmnLogTrace.d(TAG, "onContextItemSelected#OUT");
		// Returns false whether or not the item was handled.
		return false;
	}

	private void init() {
		SdeCmnLogTrace.d(TAG, "init#IN");
		Intent intent = this.getIntent();
		String currentTitle = intent.getStringExtra("TITLE");
		String currentUrl = intent.getStringExtra("URL");
		SdeCmnLogTrace.d(TAG, "init#currentTitle = " + currentTitle);
		SdeCmnLogTrace.d(TAG, "init#currentUrl = " + currentUrl);

		mParentDataForOpenState = new HashMap<String, String>();
		mParentDataForOpenState.put(
				"title", " " + this.getString(R.string.boolmarklist_parent_close));

		List<Map<String, String>> secondList = new ArrayList<Map<String, String>>();

		// Built from the parent of getFilesDir with files added back, so it points at
		// files/indelible/contents under the app's data directory.
		String fileDirPath = getFilesDir().getParent() + File.separatorChar + "files" + File.separatorChar + "indelible" + File.separatorChar + "contents";
		File fileDir = new File(fileDirPath);
		// When the directory does not exist, the list stays empty and the ListView shows
		// mEmptyView instead.
		if (fileDir.exists()) {
			for (File file : fileDir.listFiles()) {
				Map<String, String> secondData = new HashMap<String, String>();
				secondData.put("TITLE", file.getName());
				secondData.put("URL", String.format("offline:///%s/", file.getName()));
				secondList.add(secondData);
			}
		}

		mContentsList = secondList;
		int[] to = {android.R.id.text1, android.R.id.text2, mContentsList.size()};
		// Maps TITLE to text1 and URL to text2 of the platform two-line row layout. The adapter
		// receives the same list object held in mContentsList.
		SdeCntBookmarkAdapter adapter = new SdeCntBookmarkAdapter(
				this, mContentsList, android.R.layout.simple_list_item_2,
				new String[] {"TITLE", "URL"}, to, mContentsList.size());
		mContentsListView.setAdapter(adapter);
		SdeCmnLogTrace.d(TAG, "init#OUT");
	}

	/**
	 * frameFlag selects the result code: "CURRENT" opens in the current tab and "NEW" opens a new
	 * tab. Any other value sets no result but still finishes.
	 */
	private void createResultIntent(String url, String title, String frameFlag) {
		SdeCmnLogTrace.d(TAG, "createReturnInten#IN#url = " + url + " title = " + title + " type = " + frameFlag);

		Bundle bundle = new Bundle();
		// The caller reads the URL under CONTENTS_URL and the title under TITLE from the result
		// extras.
		bundle.putString("CONTENTS_URL", url);
		bundle.putString("TITLE", title);
		Intent intent = new Intent();
		intent.putExtras(bundle);

		if(frameFlag.equals("CURRENT")){
			SdeCmnLogTrace.d(TAG, "createReturnIntent#CURRENT#IN");
			setResult(SdeUiVarSpec.RESULT_CODE_CONTENTS_LIST_ACTIVITY_OPEN, intent);
			SdeCmnLogTrace.d(TAG, "createReturnIntent#CURRENT#OUT");
		} else if(frameFlag.equals("NEW")){
			SdeCmnLogTrace.d(TAG, "createReturnIntent#NEW#IN");
			setResult(SdeUiVarSpec.RESULT_CODE_CONTENTS_LST_ACTIVITY_NEW_TAB, intent);
			SdeCmnLogTrace.d(TAG, "createReturnIntent#OUT");
		}
		// finish comes after setResult so that the result is delivered to the calling activity
		// when this screen closes.
		finish();
		SdeCmnLogTrace.d(TAG, "createReturnIntent#OUT");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the receiver registration in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onResume() {

		SdeCmnLaunchMonitor launchMonitor = new SdeCmnLaunchMonitor(this);
		// The app shuts down only when the stored USB debug setting equals 1 and the device
		// currently reports USB debugging. In that case the all_end broadcast finishes every
		// screen registered for it, including this one, and the reason is stored in
		// SdeCntlActivity.reason_.
		if(1 == SdeUiSharedData.getSecurityInfo(this, SdeUiSharedData.SECURITY_PARAMS.USB_DEBUG_MODE)){
			if(launchMonitor.isUsbDebugMode()){
				Intent endIntent = new Intent("com.zenlabex.jp.sbrowser4android.all_end");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
					// On Android 13 and later the broadcast is limited to this package so that it
					// reaches receivers registered as not exported.
					endIntent.setPackage(this.getApplicationContext().getPackageName());
				}
				this.sendBroadcast(endIntent);

				SdeCntlActivity.reason_ = SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_USB_DEBUG;
			}
		}

		super.onResume();
	}

}
