/*
 * Receives Firebase Cloud Messaging messages, logs their sender and data payload, and turns any
 * notification part into a system notification that opens MainActivity when tapped; refreshed
 * registration tokens are only printed.
 */
package com.rennoto.calculateandearn.ui.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rennoto.calculateandearn.MainActivity;
import com.rennoto.calculateandearn.R;

public class NotificationMessageService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        Log.d("FROM ", "From: " + remoteMessage.getFrom());

        Log.d("PAYLOAD", "Message data payload: " + remoteMessage.getData());

        // Messages carrying only a data payload are logged but produce no visible notification.
        if (remoteMessage.getNotification() != null) {
            displayNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

        // Check if message contains notification body
        if (remoteMessage.getNotification() != null) {
            Log.d("MESSAGE", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(@NonNull String s) {
        System.out.println("Refreshed token: " + s);
    }

    public void displayNotification(String title, String body) {

        // Posts to channel id "calculateandearn"; it is marked ongoing and auto-cancel, so it
        // stays until tapped rather than being swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "calculateandearn")
                .setSmallIcon(R.drawable.sign)
                .setAutoCancel(true)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(body);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras for each message.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(1, builder.build());
        }
    }

}
