package com.livefront.bridge;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in for the livefront Bridge library's Bridge (the library is not served here). It keeps
 * each target's state in memory instead of in the framework's saved-state bundle: the handler
 * writes the target's state into a bundle kept here under a key of that target, and only the key
 * goes into the framework's bundle, so a later restore finds the kept state. The kept state lasts
 * as long as the process.
 */
public final class Bridge
{
	private static final String KEY = "com.livefront.bridge.key";

	private static SavedStateHandler handler;
	private static final Map<String, Bundle> kept = new HashMap<String, Bundle>();
	private static final Map<Object, String> keys = new WeakHashMap<Object, String>();

	private Bridge()
	{
	}

	public static synchronized void initialize(Context context, SavedStateHandler savedStateHandler)
	{
		handler = savedStateHandler;
	}

	public static synchronized void saveInstanceState(Object target, Bundle state)
	{
		if (handler == null || target == null || state == null) {
			return;
		}
		String key = keys.get(target);
		if (key == null) {
			key = UUID.randomUUID().toString();
			keys.put(target, key);
		}
		Bundle targetState = new Bundle();
		handler.saveInstanceState(target, targetState);
		// The state is kept in memory only, while the Bridge library also writes it to disk so
		// that it outlives the process; a restore after process death finds nothing here.
		kept.put(key, targetState);
		state.putString(KEY, key);
	}

	public static synchronized void restoreInstanceState(Object target, Bundle state)
	{
		if (handler == null || target == null || state == null) {
			return;
		}
		String key = state.getString(KEY);
		if (key == null) {
			return;
		}
		Bundle targetState = kept.get(key);
		if (targetState == null) {
			return;
		}
		// The restored target saves under the same key from now on.
		keys.put(target, key);
		handler.restoreInstanceState(target, targetState);
	}
}
