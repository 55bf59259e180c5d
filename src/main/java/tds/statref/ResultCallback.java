package tds.statref;

import android.os.Bundle;

/**
 * Receives the result page the user picked, or the result screen's whole state after a search.
 */
public interface ResultCallback  {
	void onPageChanged(int page);
	void onStateChanged(Bundle state);
}
