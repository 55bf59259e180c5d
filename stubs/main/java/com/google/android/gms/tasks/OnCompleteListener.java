package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' OnCompleteListener (the served builds need Google Play services):
 * called once a Task has completed.
 */
public interface OnCompleteListener<TResult>
{
	void onComplete(Task<TResult> task);
}
