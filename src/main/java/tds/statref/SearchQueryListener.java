/*
 * Callback that receives the current search text each time it changes.
 */
package tds.statref;

public interface SearchQueryListener
{
	public void onQueryChanged(String query);
}
