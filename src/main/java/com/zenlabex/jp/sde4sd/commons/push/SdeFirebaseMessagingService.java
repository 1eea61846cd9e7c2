/*
 * Handles Firebase Cloud Messaging events. When the service is created, it makes sure a default
 * FirebaseApp exists, building one from the options kept by FirebaseSharedPreferences if needed,
 * and registers the default notification channel. Each received message is copied into a
 * PushMessage, with title and body when a notification part is present and the data map when it is
 * non-empty, and appended to the static PushMessageQueue until a caller pulls it. Token refreshes
 * are only logged.
 */
package com.zenlabex.jp.sde4sd.commons.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * プッシュ通信受信のサービス<br>
 * FCM(Firebase Cloud Messaging)を受信する機能を持ったサービス
 */
public class SdeFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = SdeFirebaseMessagingService .class.getSimpleName();

  /*
    ライフサイクル
  */

  /**
   *FirebaseMessagingServiceがCreateされた時のイベント実装
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Both steps below repeat on every service creation, with Firebase initialized before the
    // channel is created.
    SdeCmnLogTrace.d(TAG, "onCreate");
    //Firebase初期化
    initializeApp();
    // 通知チャネル作成
    createNotificationChannel();
  }

  /**
   *FCMトークンが更新された際に呼び出される.
   */
  @Override
  public void onNewToken(@NonNull String token) {
    // トークンの更新を出力
    SdeCmnLogTrace.d(TAG, "Refreshed token");
  }

  /**
   * プッシュ通知を受け取った際に呼び出すイベント
   */
  @Override
  public void onMessageReceived(RemoteMessage message) {
    SdeCmnLogTrace.d(TAG, "onMessageReceived");

    // A message with neither a notification part nor data still adds an empty PushMessage to the
    // queue.
    PushMessage payload = new PushMessage();
    // 通知
    if( message.getNotification() != null ) {
      PushMessage.Notification notification = new PushMessage.Notification();
      notification.title = message.getNotification().getTitle();
      notification.body  = message.getNotification().getBody();
      payload.notification = notification;
    }

    // データ
    if( message.getData().size() > 0 ) {
      // An empty data map leaves payload.data unassigned here.
      payload.data = message.getData();
    }

    // The queue is static and shared, so the message stays there until a pull removes it.
    PushMessageQueue.add(payload);
  }

  /*
    ユーティリティ
  */

  /**
   * Firebaseアプリの初期化
   */
  private void initializeApp() {
    SdeCmnLogTrace.d(TAG , "initializeApp");

    FirebaseApp firebaseApp = null;

    // FirebaseApp.getInstance throws IllegalStateException when no default app exists, so the
    // catch below is the normal path on a first start.
    try {
      //FirebaseAppインスタンスがないか確認する
      firebaseApp = FirebaseApp.getInstance();
      // インスタンス存在時は再度初期化しない
      if (firebaseApp != null) {
        // An existing default app is kept as is, so stored options only take effect when no app
        // exists yet.
        SdeCmnLogTrace.d(TAG , "FirebaseApp instance is already exist");
        return;
      }
    } catch (IllegalStateException e) {
      // 存在しない場合のログ
      SdeCmnLogTrace.d(TAG, e.getMessage());
    }

    // initializeApp throws IllegalStateException if a default app has appeared in the meantime;
    // that case is logged, and the existing app stays in place.
    try {
      // Firebase設定を共有設定から読み出す
      FirebaseOptions options = FirebaseSharedPreferences.read(this.getApplicationContext());
      // 初期化
      firebaseApp = FirebaseApp.initializeApp(
        this.getApplicationContext(),
        options
    );
    } catch (IllegalStateException e) {
      // 初期化に失敗した場合のログ
      SdeCmnLogTrace.d(TAG, e.getMessage());
    }

  }

  /**
   * 通知チャネルの作成メソッド
   */
  private void createNotificationChannel() {

    SdeCmnLogTrace.d(TAG, "createNotificationChannel");

    // 通知ウィンドウに表示
    String channelId = getString(R.string.default_notification_channel_id);
    String channelName = getString(R.string.default_notification_channel_name);
    // Creating a channel whose ID already exists keeps the user's settings for it, so repeating
    // this on each service start does not reset them.
    NotificationChannel channel = new NotificationChannel(
			channelId,
			channelName,
			NotificationManager.IMPORTANCE_DEFAULT
    );
    
    // 通知チャネルの作成
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);

  }

}
