package tds.statref;

import android.os.Bundle;

//-----------------------------------------------------------------------------
// Interface: ScreenCallbacks
//-----------------------------------------------------------------------------
public interface ScreenCallbacks
{
	public void onBack();
	/**
	 * showDialog takes the title as an id; showMessage takes it as a string.
	 */
	public void showDialog(int theme, int dialogType, int titleid, String content);
	public void showMessage(int theme, int dialogType, String title, String content);
	public void startScreen(Bundle savedInstanceState);
	public void showMenu();
	public void onBookmarksChanged();
}
