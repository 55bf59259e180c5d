/*
 * Callback that takes an activity class and a Bundle; fragments call it to open screens.
 */
package tds.statref;

import android.os.Bundle;

public abstract interface Launcher
{
	public abstract void launch(Class<?> activityClass, Bundle bundle);
}
