/*
 * Maps a push registration reply to two flags: "##Registered" sets registered and "##Internal
 * Server Error" sets serverError. Any other body, including the listed failure codes and an empty
 * string, leaves both false.
 */
package tds.statref.model;

import tds.statref.util.Utilities;

public final class RegisterPushResponse extends Resource {
	public boolean registered = false;
	public boolean serverError = false;

	public final void parseResponse(byte[] data, String[] params, Headers headers) {
		String result = Utilities.bytesToString(data);
		if("##Registered".equals(result)) {
			registered = true;
		} else if("##Internal Server Error".equals(result)) {
			serverError = true;
		} else if("##Unable_to_register".equals(result) || "##PARAMETER_ERROR".equals(result)) {

        } else if(result.equals("")) {

        }
	}
}
