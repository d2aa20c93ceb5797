/*
 * Receives Firebase Cloud Messaging messages and turns each message's data payload into a system
 * notification. The "alert" value becomes the notification text, and the whole payload goes to
 * PushReceiver.buildNotification. onNewToken only logs the new token; PushReceiver.setPreferences
 * fetches the token itself when it needs one.
 */
package au.gov.priravex.tmr.traffic.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.util.Log;

import au.gov.priravex.tmr.traffic.RightMove;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = "MessagingService";

    public MessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Notification notification = PushReceiver.buildNotification(data.get("alert"), data);

        NotificationManager manager = (NotificationManager) RightMove.getInstance().getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // The id is the truncated millisecond clock, so messages arriving at different times
            // get different ids and don't replace each other's notifications.
            manager.notify((int) System.currentTimeMillis(), notification);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "New firebase token received");
    }
}
