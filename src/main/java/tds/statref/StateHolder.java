/*
 * Restores and saves an implementer's state through a Bundle.
 */
package tds.statref;

import android.os.Bundle;

public interface StateHolder
{
	void restoreState(Bundle savedInstanceState);
	void saveState(Bundle outState);
}
