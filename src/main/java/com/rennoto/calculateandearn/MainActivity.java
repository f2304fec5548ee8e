/*
 * At launch the app registers its notification channel, then opens Login and finishes itself, so
 * this screen does not stay on the back stack.
 */
package com.rennoto.calculateandearn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rennoto.calculateandearn.constants.CalculateAndEarnConstants;

/**
 * Launcher. Creates the notification channel that NotificationMessageService posts on, then hands
 * on to Login, which decides between the login form and Home.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createNotificationChannel();
        // The channel is created first, so it exists before any later screen or service posts a
        // notification.
        startActivity(new Intent(getApplicationContext(), Login.class));
        finish();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CalculateAndEarnConstants.CHANNEL_ID,
                    CalculateAndEarnConstants.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CalculateAndEarnConstants.CHANNEL_DESC);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
