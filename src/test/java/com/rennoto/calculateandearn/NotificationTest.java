/*
 * Feeds hand-built push messages to fresh NotificationMessageService instances and checks the
 * result. A message with a notification part must be posted once on the app's registered channel,
 * cancel itself when tapped and open MainActivity. A data-only message must post nothing and only
 * log its payload. The second test also checks that a token refresh is printed, catching standard
 * output by swapping System.out for the length of that one call.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.rennoto.calculateandearn.ui.notification.NotificationMessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Job 16: push messages received by NotificationMessageService.
 */
public class NotificationTest extends AppFlow {

    @Test
    public void aMessageWithANotificationPartIsPostedOnTheAppChannel() {
        launch(Login.class);
        Bundle message = new Bundle();
        // The gcm.n.* keys give the RemoteMessage built from this Bundle a notification part with
        // the title and body below; without them it would be data-only, like the second test's
        // message.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Winners announced");
        message.putString("gcm.n.body", "See who won this hour");

        service().onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        // The notification is expected under id 1, the only entry the manager holds after the size
        // check above.
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("Winners announced", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See who won this hour", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("calculateandearn", posted.getChannelId());
        assertTrue(manager.getNotificationChannel(posted.getChannelId()) != null);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDataOnlyMessageIsOnlyLoggedAndANewTokenIsPrinted() {
        launch(Login.class);
        Bundle message = new Bundle();
        message.putString("coins", "50");

        service().onMessageReceived(new RemoteMessage(message));

        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
        // Only the first PAYLOAD entry is checked; with a single key the data map prints as
        // {coins=50}.
        assertEquals("Message data payload: {coins=50}", ShadowLog.getLogsForTag("PAYLOAD").get(0).msg);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            service().onNewToken("token-42");
        } finally {
            // Restoring in finally keeps the buffer from staying in place as System.out for later
            // tests if onNewToken throws.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Refreshed token: token-42"));
    }

    /**
     * Each call builds and creates a new service, so the token refresh runs on a different
     * instance than the one that got the message.
     */
    private static NotificationMessageService service() {
        return Robolectric.buildService(NotificationMessageService.class).create().get();
    }
}
