/*
 * Declares the callback through which a dialog hands back entered credentials.
 */
package tds.statref;

public final class CredentialDialog
{
	public static abstract interface Callback
	{
		void onCredentials(String tag, Credentials credentials);
	}
}
