package tds.statref;

import android.os.Bundle;

/**
 * Receives a result either as an int code or as a Bundle.
 */
public interface ResultCallback  {
	void onResultCode(int result);
	void onResultBundle(Bundle result);
}
