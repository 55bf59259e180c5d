/*
 * Lets a screen receive the Navigator that it calls back into.
 */
package tds.statref;

public interface NavigatorAware
{
	public void setNavigator(Navigator navigator);
}
