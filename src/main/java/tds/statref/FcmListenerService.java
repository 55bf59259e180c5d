/*
 * Receives Firebase Cloud Messaging messages and turns any message with a data payload into a
 * system notification that opens GotoAlertActivity with that payload as intent extras. Each
 * notification takes a fresh id from a process-wide counter, and the same id serves as the
 * PendingIntent request code and the notification_id extra, so GotoAlertActivity can cancel the
 * matching notification. The latest registration token is kept in a static field and read through
 * getToken. A message that has only a notification payload posts nothing from here.
 */
package tds.statref;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FcmListenerService extends FirebaseMessagingService {

	/**
	 * Static and starting at zero, so ids restart at 100 whenever the process restarts and can
	 * repeat across restarts.
	 */
	private static AtomicInteger notificationCounter = new AtomicInteger();
	
	/**
	 * Null until onNewToken has run in the current process, because it is held only in memory.
	 */
	private static String token;
	
	public static String getToken() {
		return token;
	}

	@Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        new StringBuilder("FCM message from: ").append(remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            new StringBuilder("FCM message data payload: ").append(remoteMessage.getData());
            Intent intent;
            Bundle bundle = new Bundle();
            // Copies every data entry into the bundle as a string, so the payload keys become the
            // intent extras read by GotoAlertActivity.
            for(Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            	bundle.putString(entry.getKey(), entry.getValue());
            }

            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // For example, the first message in a process gets id 100, the second 101, and so on,
            // so earlier notifications are not replaced.
            int notificationId = 100+notificationCounter.getAndIncrement();
            // A payload without a "text" key gives null here, and the notification then has no
            // body text.
            String message = bundle.getString("text");
            String channelId = getString(R.string.default_notification_channel_id);
            intent = new Intent(this, GotoAlertActivity.class);
            intent.putExtras(bundle);
            intent.putExtra("notification_id", notificationId);
            // Using the notification id as request code keeps each PendingIntent separate;
            // FLAG_CANCEL_CURRENT drops any earlier one with the same code so stale extras are not
            // reused.
            PendingIntent pi = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.drawable.notification_logo);
            builder.setContentTitle("STAT!Ref");
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setContentIntent(pi);

            // On Android 8.0 and later a notification must belong to an existing channel, or the
            // system does not show it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel again on each message is allowed; the system does not reset
                // an importance the user has already changed.
                NotificationChannel channel = new NotificationChannel(channelId, "STAT!Ref Alerts", NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(channel);
            }

            nm.notify(notificationId, builder.build());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            new StringBuilder("FCM message notification body: ").append(remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Stores the new FCM registration token.
     */
	@Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
		// Kept in a static field, so getToken reflects the most recent token for as long as the
		// process lives.
		FcmListenerService.token = token;
    }
}
