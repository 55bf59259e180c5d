package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Play services' GoogleApiAvailability (the served builds need Google Play services).
 * It answers that the services are available (0, which is SUCCESS); no error can be resolved by
 * the user, so there is no error dialog.
 */
public class GoogleApiAvailability
{
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		return 0;
	}

	public boolean isUserResolvableError(int errorCode)
	{
		// Play services answers true for codes such as SERVICE_MISSING; this one never does.
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
	{
		return null;
	}
}
