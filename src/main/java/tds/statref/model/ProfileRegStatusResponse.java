/*
 * Reads the temporary-login and device profile emails from reply headers; each is "" when its
 * header is absent.
 */
package tds.statref.model;

public final class ProfileRegStatusResponse extends Resource  {
	public String deviceProfileEmail;
	public String tempLoginEmail;

	@Override
	public final void parseResponse(byte[] data, String[] params, Headers headers) {
		tempLoginEmail = headers.getHeader("Temploginprofileemail");
		deviceProfileEmail = headers.getHeader("Deviceprofileemail");
	}
}
