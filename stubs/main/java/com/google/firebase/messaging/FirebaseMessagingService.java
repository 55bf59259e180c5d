package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the served builds need Google
 * Play services and Google's servers). A plain Service that is never bound. As on a device, a push
 * message arrives as a started intent with the action MESSAGING_EVENT whose extras are the
 * message ("from", the library's own "google." and "gcm." keys, and the data payload); the
 * service hands it to onMessageReceived. A new registration token arrives the same way, with the
 * action NEW_TOKEN and the extra "token": from then on the instance id answers with that token, and
 * the service hands it to onNewToken.
 */
public class FirebaseMessagingService extends Service
{
	public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			Map<String, String> data = new HashMap<String, String>();
			for (String key : extras.keySet()) {
				// Unlike Firebase, keys such as collapse_key and message_type stay in the data
				// here.
				if (!key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.") && extras.get(key) instanceof String) {
					data.put(key, extras.getString(key));
				}
			}
			// This runs on the thread that started the service, where Firebase calls
			// onMessageReceived on a background thread.
			onMessageReceived(new RemoteMessage(extras.getString("from"), data));
		} else if (intent != null && NEW_TOKEN.equals(intent.getAction())) {
			String token = intent.getStringExtra("token");
			FirebaseInstanceId.getInstance().setToken(token);
			onNewToken(token);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	}

	public void onNewToken(String token)
	{
	}
}
