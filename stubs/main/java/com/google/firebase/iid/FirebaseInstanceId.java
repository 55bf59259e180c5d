package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId (the served builds need Google Play services and
 * Google's servers). It makes a registration token once per process, keeps it until a new one is
 * handed to the app's messaging service (FirebaseMessagingService.NEW_TOKEN), and answers every
 * getInstanceId() with a task that has already completed with the token it keeps.
 */
public class FirebaseInstanceId
{
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private String token;

	private FirebaseInstanceId()
	{
	}

	public static FirebaseInstanceId getInstance()
	{
		return instance;
	}

	/**
	 * Firebase's class has no public setToken; here it lets the messaging service adopt a new
	 * token.
	 */
	public synchronized void setToken(String token)
	{
		this.token = token;
	}

	public synchronized Task<InstanceIdResult> getInstanceId()
	{
		if (token == null) {
			token = "token-" + UUID.randomUUID().toString();
		}
		final String result = token;
		return new Task<InstanceIdResult>(new InstanceIdResult() {
			@Override
			public String getToken()
			{
				return result;
			}
		}, null);
	}
}
