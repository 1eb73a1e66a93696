/*
 * Incoming Firebase messages first log their sender. A notification payload's title and body go to
 * mostrarNotificacion, which posts a notification that opens MainActivity when tapped. On Android
 * O and later, that method first creates the channel the notification is posted to.
 */
package com.alvivo.android.fifcoclub.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.alvivo.android.fifcoclub.MainActivity;
import com.alvivo.android.fifcoclub.R;

/**
 * Shows a system notification for each message with a notification payload. Data payloads are only
 * logged. New tokens are logged by MyFirebaseInstanceIdService, whose onNewToken this inherits, as
 * Firebase hands both to the one service registered for its messaging events.
 */
public class MyFirebaseMessagingService extends MyFirebaseInstanceIdService {

    /**
     * Same value as the inherited TAG, which this field hides.
     */
    public static final String TAG = "NOTICIA";

    /**
     * Fetched again on every notification rather than once.
     */
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "Mensaje recibido de: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("NOTICIA1", "Notificacion: " + remoteMessage.getNotification().getTitle());
            Log.d("NOTICIA2", "Notificacion: " + remoteMessage.getNotification().getBody());

            mostrarNotificacion(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Data: " + remoteMessage.getData());
        }
    }

    private void mostrarNotificacion(String title, String body) {
        Log.d("AlarmService", "Preparing to send notification...: " + body);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        Intent i = new Intent(this, MainActivity.class);

        // Request code 0 and the same intent each time, so every notification ends up with the
        // same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationChannel notificationChannel;
        // Fixed id, so creating the channel again on each message doesn't add a second channel.
        String CHANNEL_ID = "my_channel_01";
        // Only the value set inside the O branch is ever used.
        int importance = 0;

        // Channels exist only from API 26, and older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_HIGH;

            CharSequence name = getString(R.string.app_name);

            notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(alarmSound)
                .setChannelId(CHANNEL_ID)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body);

        mBuilder.setContentIntent(pendingIntent);
        // The fixed id 1 makes each new notification replace the one still showing.
        notificationManager.notify(1, mBuilder.build());
        Log.d("AlarmService", "Notification sent.");
    }
}
