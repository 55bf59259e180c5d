package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult (the served builds need Google Play services and
 * Google's servers): the result of FirebaseInstanceId.getInstanceId().
 */
public interface InstanceIdResult
{
	/**
	 * Firebase's version also has getId().
	 */
	String getToken();
}
