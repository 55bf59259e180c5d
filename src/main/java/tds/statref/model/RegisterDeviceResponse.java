/*
 * Parses a device registration reply. Only the body "success" sets success; any other body is
 * translated into error. hasProfile comes from the Hasprofile header and is copied into the shared
 * server config.
 */
package tds.statref.model;

import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class RegisterDeviceResponse extends Resource  {
	public boolean success = false;
	public String error = "";
    public boolean hasProfile = false;

	@Override
	public final void parseResponse(byte[] data, String[] params, Headers headers){
		String result = Utilities.bytesToString(data);
        hasProfile = headers.getHeader("Hasprofile").equals("true");
        LinkResolver.instance.serverConfig.hasProfile = hasProfile;
		if(StringUtils.isEmpty(result) || !result.equals("success"))
			this.error = Utilities.translateErrorCode(result);
		else
			this.success = true;
	}
}
