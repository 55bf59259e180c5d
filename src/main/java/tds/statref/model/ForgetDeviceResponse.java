/*
 * Parses a forget-device reply. Only the body "DONE-HAS_LOGIN_PROFILE" sets loggedIn and marks the
 * shared server config as having a profile; any other body clears that flag. unregistered is true
 * only when the Unregisteredforpush header equals "true".
 */
package tds.statref.model;

import tds.statref.util.Utilities;

public final class ForgetDeviceResponse extends Resource  {
	public boolean loggedIn = false;
	public boolean unregistered = false;

	public final void parseResponse(byte[] data, String[] params, Headers headers) {
		String result = Utilities.bytesToString(data);
		if(result.equals("DONE-HAS_LOGIN_PROFILE")) {
			loggedIn = true;
			LinkResolver.instance.serverConfig.hasProfile = true;
		} else {
			LinkResolver.instance.serverConfig.hasProfile = false;
		}
		unregistered = headers.getHeader("Unregisteredforpush").equals("true");
	}
}
