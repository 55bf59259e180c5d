package tds.statref.util;

/**
 * Receives the speech events of TtsManager (set with setCallback, removed with clearCallback).
 */
public interface TtsCallback {
	/**
	 * Speaking of the text with the given tag started; null when speaking stopped.
	 */
	void onSpeakingChanged(String tag);

	/**
	 * The end marker of the text with the given tag was reached.
	 */
	void onEndMarker(String tag);

	/**
	 * The speech engine refused the text.
	 */
	void onSpeakFailed();

	/**
	 * The speech engine lacks the data for the language.
	 */
	void onLanguageDataMissing();
}
