package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the served builds need Google
 * Play services and Google's servers). A plain Service that is never bound; whoever delivers a
 * message or a new token calls onMessageReceived or onNewToken on it.
 */
public class FirebaseMessagingService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	}

	public void onNewToken(String token)
	{
	}
}
