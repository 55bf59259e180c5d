/*
 * Parses an activation reply. A body of exactly "OK" marks it activated, and any other body,
 * including an empty one, becomes message through Utilities.translateErrorCode. The first request
 * parameter, when present, is parsed into code, which otherwise stays -1.
 */
package tds.statref.model;

import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class ActivateResponse extends Resource  {
	private boolean activated = false;
	private String message = "";
    private int code = -1;

	public final String getMessage() {
		return message;
	}

	@Override
	public final void parseResponse(byte[] data, String[] params, Headers headers) {
		String result = Utilities.bytesToString(data);
        if(params.length > 0) {
            String[] codeParam = params;
            code = Utilities.parseIntOrDefault(codeParam[0], -1);
        }
		if(StringUtils.isEmpty(result) || !result.equals("OK")) {
			message = Utilities.translateErrorCode(result);
		} else {
			this.activated = true;
		}
	}

	public final boolean isActivated() {
        return activated;
	}

    public final int getCode() {
        return code;
    }
}
