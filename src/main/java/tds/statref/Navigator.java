/*
 * Callback a fragment uses to show the menu or dismiss itself.
 */
package tds.statref;

import android.support.v4.app.Fragment;

public abstract interface Navigator
{
	public abstract void showMenu();

	public abstract void dismiss(Fragment fragment);
}
