/*
 * Receives the current query text, title id, stemming flag and filter bits.
 */
package tds.statref;

public interface SearchListener {
	void onSearchChanged(String text, int titleId, boolean stemming, int filter);
}
