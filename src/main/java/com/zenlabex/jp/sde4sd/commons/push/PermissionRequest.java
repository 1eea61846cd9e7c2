/*
 * Asks for runtime permissions from any Context and hands the granted ones to a callback. It
 * unwraps the context looking for a FragmentActivity and, if found, adds a headless
 * RequestFragment to its fragment manager. Failing that, it looks for a plain Activity and starts
 * PermissionRequestActivity with the callback key and permissions as Intent extras. With neither,
 * it calls back at once with an empty array. In both UI paths the callback is parked in a static
 * map under a key from registerCallback, and the fragment removes it when the result arrives.
 */
package com.zenlabex.jp.sde4sd.commons.push;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * Applicationからパーミッションを要求するユーティリティクラス.
 *
 */
public class PermissionRequest {

  /** ログ用タグ */
  private static final String TAG = PermissionRequest.class.getSimpleName();

  /** 追加情報(Intent)のキー： パーミッション要求結果を受け取るコールバックのキー */
  public static final String INTENT_CALLBACK_KEY = "callbackKey";
  /** 追加情報(Intent)のキー： パーミッション権限のリスト */
  public static final String INTENT_PERMISSIONS = "permissions";

  /**
   * アプリケーションにパーミッションを要求します。<br>
   * Activity もしくは FragmentManager が見つかれば、ダイヤログが表示されます。
   *
   * @param context アプリケーションコンテキスト
   * @param permissions パーミッションリスト
   * @param callback 許可されたパーミッションのリストを受け取るコールバック
   */
  public static void requestPermissions(Context context, String[] permissions, Consumer<String[]> callback) {
    SdeCmnLogTrace.d(TAG, "requestPermissions");
    Activity activity = getActivity(context);
    FragmentManager fragmentManager = getFragmentManager(context);
    // A FragmentActivity is also an Activity, so this branch must be tested first. The Activity
    // path is reached only when the context leads to a plain Activity.
    if (fragmentManager != null) {
      SdeCmnLogTrace.d(TAG, "fragmentManager");
      PermissionRequestActivity.RequestFragment fragment = new PermissionRequestActivity.RequestFragment();
      String key = PermissionRequestActivity.registerCallback(callback);
      fragment.callbackKey = key;
      fragment.permissions = permissions;
      // Container ID 0 gives the fragment no view. commit() is asynchronous, so the dialog is
      // requested later from the fragment's onCreate, after this method returns.
      fragmentManager.beginTransaction().add(0, fragment).commit();
    } else if(activity != null) {
      SdeCmnLogTrace.d(TAG, "activity");
      Intent intent = new Intent(activity, PermissionRequestActivity.class);
      String key = PermissionRequestActivity.registerCallback(callback);
      // PermissionRequestActivity.onCreate reads both extras back under these same constants.
      intent.putExtra(INTENT_CALLBACK_KEY, key);
      intent.putExtra(INTENT_PERMISSIONS, permissions);
      activity.startActivity(intent);
    } else {
      // actvity,fragmentManager が見つからない場合は、アプリ自体からパーミッションを許可しない
      callback.accept(new String[0]);
      SdeCmnLogTrace.e(TAG, "fragmentManager or activity not found.");
    }
  }

  /**
   * ContextWrapperから継承されている場合大丈夫なように Context から Activity を取得する.
   *
   * @param context コンテキスト
   * @return Activity
   */
  private static Activity getActivity(Context context) {
    // An Activity is itself a ContextWrapper, so the Activity test must come before the wrapper
    // test, or the recursion would unwrap past it. The chain ends with null at a base context that
    // is not a wrapper.
    if (context == null) {
      return null;
    } else if (context instanceof Activity) {
      return (Activity) context;
    } else if (context instanceof ContextWrapper) {
      return getActivity(((ContextWrapper) context).getBaseContext());
    }
    return null;
  }

  /**
   * ContextWrapperから継承されている場合大丈夫なように Context から FragmentActivity を取得する.
   *
   * @param context コンテキスト
   * @return FragmentActivity
   */
  private static FragmentActivity getFragmentActivity(Context context) {
    if (context == null) {
      return null;
    } else if (context instanceof FragmentActivity) {
      return (FragmentActivity) context;
    } else if (context instanceof ContextWrapper) {
      return getFragmentActivity(((ContextWrapper) context).getBaseContext());
    }
    return null;
  }

  /**
   * Context から FragmentManager を取得する.<br>
   * FragmentActivity を継承した Activityを使用していない場合は、{@code null}を返す.
   *
   * @param context コンテキスト
   * @return FragmentManger
   */
  private static FragmentManager getFragmentManager(Context context) {
    FragmentActivity activity = getFragmentActivity(context);
    // Null here sends requestPermissions down the plain-Activity path.
    return activity == null ? null : activity.getSupportFragmentManager();
  }

}
