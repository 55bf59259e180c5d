/*
 * Parses a profile reply. The exact body "##ERROR - NO PROFILE" sets noProfile. Otherwise the body
 * is split on ▌ into profileId, email, first and last name, organization, profileType and country.
 */
package tds.statref.model;

import tds.statref.util.Utilities;

public final class ProfileDetailsResponse extends Resource {
	public String password;
	public String oldPassword;
	public String passwordRetype;
	public String city;
	public boolean noProfile = false;
	public String country = "";
	public String organization = "";
	public String lastName = "";
	public String firstName = "";
	public String email = "";
	public String profileId = "";
	public String profileType = "1";

	@Override
	public final void parseResponse(byte[] data, String[] params, Headers headers) {
		String str = Utilities.bytesToString(data);
		if(str.equals("##ERROR - NO PROFILE")) {
			noProfile = true;
		} else {
			// The -1 limit keeps trailing empty pieces, so blank trailing values still count
			// toward the seven needed; with fewer than seven pieces the defaults remain.
			String[] fields = str.split("▌", -1);
			if (fields.length >= 7) {
				profileId = fields[0];
				email = fields[1];
				firstName = fields[2];
				lastName = fields[3];
				organization = fields[4];
				profileType = fields[5];
				country = fields[6];
			}
		}
	}
}
