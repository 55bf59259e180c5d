package tds.statref;

import android.os.Bundle;

//-----------------------------------------------------------------------------
// Interface: ScreenCallbacks
//-----------------------------------------------------------------------------
public interface ScreenCallbacks
{
	public void onBack();
	/**
	 * onDocumentOpening gives the position of a document being fetched; onDocumentLoaded gives its
	 * title and page once the page has reported its info.
	 */
	public void onDocumentOpening(int fxId, int docId, int offset, String docAddress);
	public void onDocumentLoaded(int fxId, int docId, String title, String content);
	public void startScreen(Bundle savedInstanceState);
	public void showMenu();
	public void onBookmarksChanged();
}
