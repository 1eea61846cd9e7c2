/*
 * Lists the app's downloaded files, lets the user open or delete them, and closes itself on the
 * app-wide all_end broadcast. initFileList takes all files from SdeAcFileList, keeps those whose
 * names start with file_, sorts them in descending path order and binds them to the ListView. The
 * click listener and the context menu both index that mFileList by row position. openFile hands
 * the file, its stored management info and the access-control directives loaded in onCreate to
 * SdeAcFileOpener, and shows a dialog on failure. deleteDLFile asks for confirmation, removes the
 * management record and the file, then rebuilds the list.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnDialog;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sde4sd.commons.aplcooperation.SdeAcFileList;
import com.zenlabex.jp.sde4sd.commons.aplcooperation.SdeAcFileOpener;
import com.zenlabex.jp.sde4sd.commons.aplcooperation.SdeAcResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * ファイルリストActivity<br/>
 *
 * 1）ファイルリスト画面の制御を行う。<br/>
 *
 */
public class SdeCntlDlFileListActivity extends Activity{
	/** ファイルリスト <br/>*/
	private ArrayList<File> mFileList;
	/** ファイルリスト表示 <br/>*/
	private ListView mFileListView;
	/** 登録データ0件時の表示用 <br/>*/
	private TextView mEmptyView;
	/** ブロードキャスト <br/>*/
	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * Access-control directives from the application's security profile parser. They are loaded in
	 * onCreate and passed unchanged to every openFile call.
	 */
	private LinkedHashMap<String, SdeCmnSecurityProfileParser.SdeAcDirective> mAcDirectiveList = null;

	/** ログ識別用タグ <br/>*/
	private static final String TAG = "SdeCntlFileListActivity";

	/** コンテキストメニュー開くメニュー<br/>*/
	private static final int MENU_OPEN_FILE = 1;
	/** コンテキストメニュー削除メニュー<br/>*/
	private static final int MENU_DELETE_FILE = 2;

	/**
	 * Sets every field to null; onCreate fills all of them.
	 */
	public SdeCntlDlFileListActivity(){
		super();
		this.mFileList = null;
		this.mFileListView = null;
		this.mEmptyView = null;
		this.mBroadcastReceiver = null;
		this.mAcDirectiveList = null;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		SdeCmnLogTrace.d(TAG, "onCreate#IN");
		super.onCreate(savedInstanceState);

		// Activityのタイトル非表示
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		/** スクリーンショット／画面録画の判定をする**/
		Intent intent = this.getIntent();
		// A nonzero SCREEN_CAPTURE extra leads to FLAG_SECURE below, while a missing extra
		// defaults to 0.
		int screenCap = intent.getIntExtra("SCREEN_CAPTURE", 0);

		// Loaded before initFileList, so the directives are in place before any row can be opened.
		mAcDirectiveList = ((SdeDataApplication)this.getApplication()).getSecurityProfileParser().getAcDirectiveList();

		if (screenCap != 0) {
			// スクリーンショット／録画によるキャプチャを抑止
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		// 画面設定
		this.setContentView(R.layout.filelist);
		this.mEmptyView = (TextView) findViewById(R.id.filelist_empty);
		this.mFileListView = (ListView) findViewById(R.id.filelist);
		this.mFileListView.setEmptyView(mEmptyView);

		// リスト選択リスナ設定
		this.mFileListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// The adapter item at the tapped position is the File taken from mFileList.
				File selectedItem = (File) adapter.getItemAtPosition(position);
				openFile(selectedItem);
			}
		});
		registerForContextMenu(mFileListView);

		// ブロードキャスト受信設定
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenlabex.jp.sbrowser4android.all_end");
		this.mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SdeCntlDlFileListActivity.this.finish();
			}
		};


		// From Android 13 the receiver is registered as not exported, so only broadcasts from this
		// app reach it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){// Android 13 or later
			registerReceiver(this.mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(this.mBroadcastReceiver, filter);
		}

		// Runs after the ListView lookup, because initFileList sets the adapter on mFileListView.
		this.initFileList();

		SdeCmnLogTrace.d(TAG, "onCreate#OUT");
	}

	/**
	 * ファイルリスト上長押し項目メニュー生成<br/>
	 *
	 * 1）ファイルリスト上長押し項目メニュー生成をリストに基づき行う。<br/>
	 *
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		SdeCmnLogTrace.d(TAG, "onCreateContextMenu#IN");
		super.onCreateContextMenu(menu, v, menuInfo);

        // Both items use order 0, so they appear in the order they are added: open first, then
        // delete.
        menu.add(Menu.NONE, MENU_OPEN_FILE, 0, R.string.menu_open_file);
        menu.add(Menu.NONE, MENU_DELETE_FILE, 0, R.string.menu_delete_file);

        SdeCmnLogTrace.d(TAG, "onCreateContextMenu#OUT");
	}

	/**
	 * コンテキストメニュー選択時の処理<br/>
	 *
	 * 1）コンテキストメニュー選択時の処理をメニュー項目コンテンツに基づいて行う。<br/>
	 *
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		SdeCmnLogTrace.d(TAG, "onContextItemSelected#IN");
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case MENU_OPEN_FILE:
			// info.position indexes mFileList directly, which matches the rows because the adapter
			// was built on that same list.
			openFile(mFileList.get(info.position));
			return true;

		case MENU_DELETE_FILE:
			// Handled items return true so the event is not passed on. deleteDLFile only shows a
			// dialog, and the deletion happens later in its OK handler.
			deleteDLFile(info);
			return true;

		}
		SdeCmnLogTrace.d(TAG, "onContextItemSelected#OUT");
		// Only unhandled item ids reach this log and the false return.
		return false;
	}

	/**
	 * ファイルリスト取得<br/>
	 *
	 * 1）ファイルリストの取得を行う。<br/>
	 *
	 * @return List<File> ListView用ファイルリスト
	 */
	public final List<File> getFileList(){
		SdeCmnLogTrace.d(TAG, "getFileList#IN");
		SdeCmnLogTrace.d(TAG, "getFileList#OUT");
		// Returns the list object held by the activity, not a copy. It is null until onCreate runs
		// initFileList, and each later initFileList call replaces it with a new list.
		return this.mFileList;
	}

	/**
	 * ファイルリスト作成<br/>
	 *
	 * <ol><li>ファイルデータよりListViewに表示するためのファイルリスト作成を行う。
	 * <li>ファイルリストアダプター作成
	 * </ol>
	 *<br/>
	 *
	 */
	private void initFileList(){
		SdeCmnLogTrace.d(TAG, "initFileList#IN");
		List<File> allFileList = SdeAcFileList.getFileList(this);

		// A new list is built on every call, so a rebuild after a deletion drops the removed file,
		// and a new adapter replaces the old one.
		this.mFileList = new ArrayList<>();

		//ファイル一覧取得
		for(int index = 0; index < allFileList.size(); index++){
			//ダウンロードファイルのみ抽出
			if(allFileList.get(index).getName().startsWith("file_")){
				// Keeps only names starting with file_. For example, from file_a, other.txt and
				// file_b, mFileList gets file_a and file_b.
				this.mFileList.add(allFileList.get(index));
			}
		}

		//順序並び替え(ソート降順)
		Collections.sort(this.mFileList, Collections.reverseOrder());


		// The list was sorted in reverse of File's natural pathname order, so names compare as
		// text. For example, file_2 comes before file_10 because '2' is greater than '1'. The
		// adapter gets resource id 0 and the same list object.
		SdeCntlDlFileListAdapter adapter = new SdeCntlDlFileListAdapter(this, 0, this.mFileList);
		this.mFileListView.setAdapter(adapter);

		SdeCmnLogTrace.d(TAG, "initFileList#OUT");
	}

	/**ファイルオープン<br/>
	 *
	 * 1）ファイルを開く<br/>
	 * @param file
	 */
	private void openFile(File file) {
		SdeCmnLogTrace.d(TAG, "openFile#IN");

		// The second element of the management info stored under the file name is passed to the
		// opener together with the directives, and SdeAcFileOpener performs the actual opening.
		SdeAcResult openResult = SdeAcFileOpener.openFile(this, file, SdeUiSharedData.getDlFileMngInfo(getApplicationContext(),  file.getName()).second, mAcDirectiveList);
		if (openResult != SdeAcResult.SUCCESS) {

			// ファイルオープンに失敗した場合の処理
			int titleId = R.string.notice;		// タイトルに「お知らせ」を設定
			int messageId;					// ダイアログの表示メッセージ

			// NOT_FOUND_APL and OPEN_RESTRICTED_FILE keep the notice title, each with its own
			// message. Every other non-success result switches the title to error and uses a
			// generic message.
			if (openResult == SdeAcResult.NOT_FOUND_APL) {
				// 開くアプリが見つからない場合
				messageId = R.string.error_msg_not_found_open_apl;
			} else if (openResult == SdeAcResult.OPEN_RESTRICTED_FILE) {
				// 開くことが制限されたファイルの場合
				messageId = R.string.error_msg_open_restricted_file;
			} else {
				// その他のエラーの場合
				messageId = R.string.error_msg_cannot_file_open_in_filelist;
				titleId = R.string.error;		// タイトルに「エラー」を設定
			}
			SdeCmnDialog.showAlertDialog(this, titleId, messageId);
		}

		SdeCmnLogTrace.d(TAG, "openFile#OUT");
	}

	/**選択ファイル削除<br/>
	 * <ol><li>選択ファイルの削除実施
	 * <li>ファイルリスト再描画
	 * </ol>
	 *<br/>
	 * @param info コンテキストメニュー選択項目情報
	 */
	private void deleteDLFile(AdapterView.AdapterContextMenuInfo info){
		SdeCmnLogTrace.d(TAG, "deleteDLFile#IN");
		// 削除用確認ダイアログ
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SdeCntlDlFileListActivity.this);
		// Not cancelable, so the user must choose OK or cancel to close the dialog.
		alertBuilder.setCancelable(false);
		alertBuilder.setTitle(R.string.conf);
		alertBuilder.setMessage(R.string.conf_delete_file);
		alertBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        alertBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int which){
	        	// The management record is removed before the file is deleted, and it is removed
	        	// even when deletion fails. info was captured from the menu and still points at
	        	// the right row, because the list is rebuilt only after this handler runs.
	        	SdeUiSharedData.deleteDlFileMngInfo(getApplicationContext(), mFileList.get(info.position).getName());
				File deleteFile = mFileList.get(info.position);
				// The toast reports the result of File.delete: delete_file on success,
				// error_delete_file otherwise.
				if(deleteFile.delete() == true){
					Toast.makeText(getApplicationContext(), R.string.delete_file, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), R.string.error_delete_file, Toast.LENGTH_SHORT).show();
				}
				// Rebuilds the list from storage, so a file that could not be deleted stays
				// listed.
				initFileList();		// リストを再作成して再描画する
	        }
        });
        // Cancel only closes the dialog and removes nothing.
        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int which){
	        }
        } );
        // Skips showing the dialog when the activity is finishing, so no dialog window is attached
        // to a screen that is going away.
        if (!isFinishing()) {
        	alertBuilder.show();
        }
        SdeCmnLogTrace.d(TAG, "deleteDLFile#OUT");
	}

	/**
	 * onDestroy<br/>
	 *
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with the receiver registration in onCreate.
		unregisterReceiver(this.mBroadcastReceiver);
	}

	/**
	 * onResume<br/>
	 *
	 */
	@Override
	protected void onResume() {

		SdeCmnLaunchMonitor launchMonitor = new SdeCmnLaunchMonitor(this);
		// The app ends only when the stored USB debug setting equals 1 and the device reports USB
		// debugging. The all_end broadcast then closes this screen through its own receiver as
		// well as the other screens, and the reason is recorded in SdeCntlActivity.reason_.
		if(1 == SdeUiSharedData.getSecurityInfo(this, SdeUiSharedData.SECURITY_PARAMS.USB_DEBUG_MODE)){
			if(launchMonitor.isUsbDebugMode()){
				Intent endIntent = new Intent("com.zenlabex.jp.sbrowser4android.all_end");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
					// On Android 13 and later the broadcast is addressed to this package so that
					// receivers registered as not exported get it.
					endIntent.setPackage(this.getApplicationContext().getPackageName());
				}
				this.sendBroadcast(endIntent);

				SdeCntlActivity.reason_ = SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_USB_DEBUG;
			}
		}

		super.onResume();
	}
}
