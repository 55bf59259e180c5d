package com.livefront.bridge;

import android.os.Bundle;

/**
 * Stand-in for the livefront Bridge library's SavedStateHandler (the library is not served here).
 * The app supplies one to Bridge.initialize; Bridge calls it to write a target's state into a
 * bundle that Bridge keeps, and to read that bundle back into the target.
 */
public interface SavedStateHandler
{
	void saveInstanceState(Object target, Bundle state);
	void restoreInstanceState(Object target, Bundle state);
}
