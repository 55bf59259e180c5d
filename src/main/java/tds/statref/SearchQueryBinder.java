/*
 * Lets a screen accept the listener that hears about changes to its search text.
 */
package tds.statref;

public interface SearchQueryBinder
{
	public void setQueryListener(SearchQueryListener listener);
}
