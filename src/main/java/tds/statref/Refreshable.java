/*
 * Declares a single no-argument refresh hook for implementers.
 */
package tds.statref;

public interface Refreshable {
	void refresh();
}
