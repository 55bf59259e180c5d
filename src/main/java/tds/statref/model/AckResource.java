/*
 * Turns a server reply into an acknowledgement. The reply text is compared with the expected value
 * in parms[1]; a match sets acknowledged, and anything else, including a missing parms[1], becomes
 * a translated error message.
 */
package tds.statref.model;

import tds.statref.util.Utilities;

public final class AckResource extends Resource {
    private String message = "";
    private boolean acknowledged = false;

    public String getMessage() {
        return this.message;
    }

    public boolean isAcknowledged() {
        return this.acknowledged;
    }

    // Resource
    @Override
    public void parseResponse(byte[] data, String[] parms, Headers headers) {
        String val = Utilities.bytesToString(data);
        if (parms.length <= 1 || !val.equals(parms[1])) {
            this.message = Utilities.translateErrorCode(val);
        } else {
            this.acknowledged = true;
        }
    }
}
