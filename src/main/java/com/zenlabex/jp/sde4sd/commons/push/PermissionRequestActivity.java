/*
 * Runs a runtime permission request through a headless fragment and passes the granted permissions
 * to a callback registered by key. RequestFragment owns the static key-to-callback map:
 * registerCallback adds entries, and accept removes an entry before calling it. So each registered
 * callback runs at most once, even though both the result handler and onDestroy call accept. The
 * fragment is attached either to the caller's FragmentActivity or to this translucent Activity,
 * which wraps the callback so that it finishes itself first. Across configuration changes the
 * fragment keeps its saved callbackKey, and only a fresh creation asks for permissions.
 */
package com.zenlabex.jp.sde4sd.commons.push;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Applicationからパーミッションを要求する空のActivity.<br>
 * {@link PermissionRequest}から起動されて、自動的にFragmentを追加してパーミッションを要求する.<br>
 * パーミッションの要求が終わると、Activityを終了する.
 *
 */
public class PermissionRequestActivity extends FragmentActivity {

  /** ログ用タグ */
  private static final String TAG = PermissionRequestActivity.class.getSimpleName();

  /**
   * Applicationからパーミッションを要求する実処理を行うFragment.
   */
  public static class RequestFragment extends Fragment {

    /** 追加したコールバックを識別するキーとコールバックを保持するマップ */
    private static final HashMap<String, Consumer<String[]>> callbackMap = new HashMap<>();

    /** Permission要求用のコード */
    private static final int REQUEST_PERMISSION_CODE = 17897;

    /** ログ用タグ */
    private static final String TAG = "RequestPermissionFragment";

    /** 開始引数 : コールバックマップのキー */
    String callbackKey = "";
    /** 開始引数 : パーミッションリスト */
    String[] permissions = new String[0];

    /**
     * Only the creating code sets permissions, so a recreated fragment has the empty default. It
     * therefore restores just the key and waits for the result of the request already shown.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null) {
        // 再生成(画面の回転など)では、要求中のパーミッションの結果を待つ
        callbackKey = savedInstanceState.getString(PermissionRequest.INTENT_CALLBACK_KEY);
        return;
      }
      request(permissions);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
      super.onSaveInstanceState(outState);
      // Lets a recreated fragment find the same callback in the static map.
      outState.putString(PermissionRequest.INTENT_CALLBACK_KEY, callbackKey);
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      // Skipped during a configuration change because the fragment will be recreated. Otherwise it
      // sends an empty result, which does nothing if accept already removed the callback, for
      // example after finish().
      if (getActivity() == null || !getActivity().isChangingConfigurations()) {
        accept(new String[0]);
      }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
      SdeCmnLogTrace.d(TAG, "onRequestPermissionsResult");
      // Results for other request codes are ignored; only the call stack is logged.
      if (requestCode != REQUEST_PERMISSION_CODE) {
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        return;
      }
      // 許可されたパーミッションのリスト
      ArrayList<String> permitList = new ArrayList<>();
      // grantResults runs parallel to permissions. For example, [A, B] with [GRANTED, DENIED]
      // gives [A]. If the interaction was cancelled, both arrays are empty and the callback
      // receives an empty array.
      for (int i = 0; i < permissions.length; ++i) {
        String name = permissions[i];
        boolean check = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        if (check) {
          permitList.add(name);
        }
      }
      accept(permitList.toArray(new String[0]));
      finish();
    }

    /**
     * パーミッションを要求する.
     *
     * @param permissions パーミッションのリスト
     */
    private void request(String[] permissions) {
      SdeCmnLogTrace.d(TAG, "request " + Arrays.toString(permissions));
      FragmentActivity activity = this.getActivity();
      // With no host activity, no dialog can be shown, so the caller gets an empty result.
      if (activity == null) {
        accept(new String[0]);
        finish();
        return;
      }

      // 許可が必要なパーミッションのリスト
      ArrayList<String> requestList = new ArrayList<>();
      for (String name : permissions) {
        // Only permissions not yet granted are requested. For example, with [CAMERA, RECORD_AUDIO]
        // and CAMERA already granted, the dialog covers RECORD_AUDIO only, and the callback later
        // gets [RECORD_AUDIO] or an empty array without CAMERA.
        boolean check = ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED;
        if (check) {
          requestList.add(name);
        }
      }

      // 許可が必要なパーミッションがない場合は、結果を返す
      if (requestList.isEmpty()){
        // When everything is already granted, the whole input array is returned without showing a
        // dialog.
        accept(permissions);
        finish();
        return;
      }
      // 許可を要求するパーミッションのリスト
      String[] permitList = requestList.toArray(new String[0]);

      // パーミッション許可ダイアログを表示する
      requestPermissions(permitList, REQUEST_PERMISSION_CODE);
    }

    /**
     * 許可されたパーミッションの結果を返す.
     * @param permissions 許可されたパーミッションのリスト
     */
    private void accept(String[] permissions) {
      SdeCmnLogTrace.d(TAG, "accept " + Arrays.toString(this.permissions));
      // remove rather than get is what limits each callback to one call.
      Consumer<String[]> callback = callbackMap.remove(callbackKey);
      if(callback != null) {
        callback.accept(permissions);
      }
    }

    /**
     * FragmentをActivityから削除して、表示を終了する.
     */
    private void finish() {
      // Removing the fragment triggers onDestroy, whose accept then finds no callback left.
      this.getParentFragmentManager()
          .beginTransaction()
          .remove(this)
          .commit();
    }

  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The translucent, title-less theme keeps this host Activity invisible behind the system
    // dialog.
    setTheme(android.R.style.Theme_Translucent_NoTitleBar);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // API 30 以降はActivityを半透明にする
      this.setTranslucent(true);
    }
    // Activity切り替えアニメーションを無効化
    overridePendingTransition(0, 0);
    // インテントの付加情報を読み込み
    Intent intent = this.getIntent();
    String callbackKey = intent.getStringExtra(PermissionRequest.INTENT_CALLBACK_KEY);
    String[] permissions = intent.getStringArrayExtra(PermissionRequest.INTENT_PERMISSIONS);
    // パーミッションの結果を受け取り、Activityを消すようにする
    Consumer<String[]> callback = RequestFragment.callbackMap.remove(callbackKey);
    if (callback != null) {
      // The wrapper closes this Activity before forwarding the result, so the Activity ends
      // however the result arrives.
      RequestFragment.callbackMap.put(callbackKey, result -> {
        this.finish();
        callback.accept(result);
      });
    }
    // RequestFragmentを追加する(再生成では元のFragmentが戻る)
    if (savedInstanceState != null) {
      // The FragmentManager restores the earlier fragment on recreation; adding another would
      // request the permissions a second time.
      return;
    }
    RequestFragment fragment = new RequestFragment();
    fragment.permissions = permissions;
    // Both values come from the Intent. Without a matching map entry, the fragment still requests,
    // but nobody is called back.
    fragment.callbackKey = callbackKey;
    this.getSupportFragmentManager()
        .beginTransaction()
        .add(0, fragment)
        .commit();
  }

  @Override
  public void finish() {
    super.finish();
    // Activity切り替えアニメーションを無効化
    overridePendingTransition(0, 0);
  }

  /**
   * Consumerをコールバックマップに登録して、コールバックを呼び出すためのキーを取得する.
   * @param callback コールバック
   * @return キー
   */
  public static String registerCallback(Consumer<String[]> callback) {
    // A random UUID keeps concurrent requests apart. The entry stays in the map until accept
    // removes it.
    String key = UUID.randomUUID().toString();
    RequestFragment.callbackMap.put(key, callback);
    return key;
  }

}
