/*
 * Receives Firebase Cloud Messaging callbacks. It keeps the latest registration token in a static
 * field, read through getDeviceToken. An incoming message that carries both a data payload and a
 * notification part becomes a high-priority system notification, which opens SdeCntlTopActivityPub
 * when tapped. Before each post the notification channel is created again from the same string
 * resource.
 */
package com.zenlabex.jp.sbrowser4android.pub.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sde4sd.commons.push.SdeFirebaseMessagingService;

public class SdeDevPushListenerServicePub extends SdeFirebaseMessagingService {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Held only in memory and set only by onNewToken, so it reads as an empty string until that
     * callback has run in the current process.
     */
    public static String DeviceToken  = "";

    public static String getDeviceToken() {
        return DeviceToken;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Registering push notifications token");
        DeviceToken = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(TAG, "From: " + message.getNotification());

        // A message with only a data payload, or only a notification part, posts nothing here.
        if (message.getData().size() > 0 && message.getNotification() != null) {
            sendNotification(message.getNotification());
        }
    }

    private void sendNotification(RemoteMessage.Notification message) {
        Intent intent = new Intent(this, SdeCntlTopActivityPub.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        // From Android 12 (S) a PendingIntent must state its mutability. FLAG_CANCEL_CURRENT drops
        // any earlier pending intent with request code 0, so the tap always delivers this new
        // intent.
        int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flag);
        String channelId = getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_labor_saving_notification)
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                .setColor(ContextCompat.getColor(this, R.color.ic_notification_color))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS
                        | Notification.DEFAULT_SOUND
                        | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before every notify, so the channel exists before the first post. Its user-visible
        // name is the same string as its id.
        notificationManager.createNotificationChannel(
                new NotificationChannel(
                        channelId,
                        getString(R.string.default_notification_channel_id),
                        NotificationManager.IMPORTANCE_HIGH));
        // The notification id is uptime in milliseconds cast to int, so each message gets its own
        // id and does not replace the previous one. Past about 24.8 days of uptime the cast wraps,
        // and ids can become negative.
        notificationManager.notify((int) SystemClock.uptimeMillis(), notificationBuilder.build());
    }
}
