/*
 * derive ignores its argument and returns null for any input, so a caller never gets key bytes
 * from it.
 */
package tds.statref.util;

/**
 * Stands in for the derivation of the AES key from the key bytes hidden in AesCipher. That
 * derivation is not part of this build and no key is made here: derive returns null, so AesCipher
 * has no key and passes text through, as its own code provides.
 */
public final class KeyDerivation {
	public static byte[] derive(byte[] obfuscated) {
		return null;
	}
}
