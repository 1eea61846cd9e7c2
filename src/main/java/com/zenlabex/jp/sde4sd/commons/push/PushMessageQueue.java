package com.zenlabex.jp.sde4sd.commons.push;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * プッシュ通知の受信データの大域キューです.<br>
 * {@link SdeFirebaseMessagingService#onMessageReceived(com.google.firebase.messaging.RemoteMessage)}などによって加わり、<br>
 * {@link #pullAll()}によって取り出される.<br>
 * pullAllで取得した要素は、キューから削除される.
 */
public class PushMessageQueue {

  /** ログ用タグ */
  private static final String TAG = PushMessageQueue.class.getSimpleName();

  /** Remote Message ID のキー */
  private static final String MESSAGE_ID = "google.message_id";

  /** 大域キュー */
  private static final Queue<PushMessage> messages = new ArrayDeque<>();

  /**
   * Intentから得られたプッシュメッセージを大域キューに追加する.
   *
   * @param intent インテント
   * @return 追加できた場合は、追加したプッシュメッセージ;それ以外はnull
   */
  @Nullable
  public static PushMessage add(@NonNull Intent intent) {
    PushMessage message = null;
    Bundle extras = intent.getExtras();
    if (extras != null && extras.get(MESSAGE_ID) != null) {
      // IntentBundle -> message_id キーを含む
      message = new PushMessage();
      message.data = bundle2map(extras);
      add(message);
    }
    return message;
  }

  /**
   * プッシュメッセージを大域キューに追加する.
   *
   * @param message プッシュメッセージ
   * @return 追加したプッシュメッセージ
   */
  public static synchronized PushMessage add(PushMessage message) {
    messages.add(message);
    return message;
  }

  /**
   * 大域キューに加えられたすべてのプッシュメッセージを取得する.<br>
   * 取得したメッセージは、大域キューから削除される.
   *
   * @return プッシュメッセージの配列
   * @see PushMessageQueue#fetchAll() プッシュメッセージを取得する.
   */
  public static synchronized PushMessage[] pullAll() {
    PushMessage[] pushMessages = fetchAll();
    messages.clear();
    return pushMessages;
  }

  /**
   * 大域キューに加えられたすべてのプッシュメッセージを取得する.<br>
   * 取得したメッセージは、大域キューから削除されない.
   *
   * @return プッシュメッセージの配列
   */
  public static synchronized PushMessage[] fetchAll() {
    return messages.toArray(new PushMessage[messages.size()]);
  }

  /**
   * {@link Bundle}から {@link Map}に変換する.<br>
   * Bundleの各値が {@link Bundle}の場合は、再帰的に変換する.
   *
   * @param bundle バンドル
   * @return 変換したマップ
   */
  private static Map bundle2map(Bundle bundle) {
    Map map = new HashMap();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value != null && value instanceof Bundle) {
        value = bundle2map((Bundle)value);
      }
      map.put(key, value);
    }
    return map;
  }

}
