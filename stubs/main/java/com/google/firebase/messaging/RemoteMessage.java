package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (the served builds need Google Play
 * services and Google's servers). It carries a sender and a data payload; a message made here has
 * no notification payload, so getNotification() returns null.
 */
public class RemoteMessage
{
	private final String from;
	private final Map<String, String> data;

	public RemoteMessage(String from, Map<String, String> data)
	{
		this.from = from;
		this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
	}

	public String getFrom()
	{
		return from;
	}

	public Map<String, String> getData()
	{
		return data;
	}

	public Notification getNotification()
	{
		return null;
	}

	public static class Notification
	{
		public String getBody()
		{
			// This always gives null, where Firebase returns the body text of the notification
			// payload.
			return null;
		}
	}
}
