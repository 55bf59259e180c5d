/*
 * Parses a session reply. The Hasprofile header is always copied into the shared server config. A
 * body starting with "1:" activates the session, and the text after the prefix becomes the session
 * id; certificate and key headers are read only in that case.
 */
package tds.statref.model;

import tds.statref.model2.ProfileState;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class CreateSessionResponse extends Resource  {

	public int status = ProfileState.NONE;
	public String message;
	public boolean hasCertificate;
	public String deactivationKey;
	public String accountKey;
	public boolean hasProfile;

	@Override
	public final void parseResponse(byte[] data, String[] params, Headers headers) {
		String result = Utilities.bytesToString(data);
		hasProfile = headers.getHeader("Hasprofile").equals("true");
        LinkResolver.instance.serverConfig.hasProfile = hasProfile;
		// Example: "1:abc" gives status ACTIVE and stores "abc" as the session id.
		if(result.startsWith("1:")) {
			status = ProfileState.ACTIVE;
			message = result.substring(2);
			LinkResolver.instance.serverConfig.setSessionId(message);
			hasCertificate = headers.getHeader("Hascertificate").equals("true");
			deactivationKey = headers.getHeader("Deactivationkey");
			accountKey = headers.getHeader("Accountkey");
		} else if(result.length() > 2) {
			status = ProfileState.ERROR;
			message = result.substring(2);
		}
		// The connection hint replaces an empty message only when local assets are not in use.
		if(StringUtils.isEmpty(message) && !LinkResolver.useLocalAssets) {
			message = "Sorry, we were unable to log you in at this time.  Are you connected to the internet?";
		}
	}
}
