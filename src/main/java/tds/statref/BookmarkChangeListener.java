/*
 * Callback that screens use to report a change to the stored bookmarks.
 */
package tds.statref;

public interface BookmarkChangeListener 
{
	public void onBookmarkChanged();
}
