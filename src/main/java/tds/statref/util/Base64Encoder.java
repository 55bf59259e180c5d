/*
 * Wraps android.util.Base64. encode writes NO_WRAP output, and decode reads with DEFAULT flags and
 * turns the library's unchecked IllegalArgumentException into a checked IOException.
 */
package tds.statref.util;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 text of binary data, without line breaks.
 */
public final class Base64Encoder {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * @throws IOException if the text is not valid Base64
	 */
	public static byte[] decode(String text) throws IOException {
		try {
			// DEFAULT decoding accepts text with or without line breaks, so it reads what encode
			// writes.
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 data", e);
		}
	}
}
