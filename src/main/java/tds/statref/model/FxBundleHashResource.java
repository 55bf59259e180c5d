/*
 * Reads a title bundle's hash from a reply. The body parses to hashCode (0 when it is not a
 * number) and the Md5 header fills md5. The Fxid header gives fxid, which is checked against the
 * fxid requested in parms[0].
 */
package tds.statref.model;

import tds.statref.util.Utilities;

public final class FxBundleHashResource extends Resource {
    public int fxid;
    public long hashCode;
    public String md5 = "";

    // Resource
    @Override
    public void parseResponse(byte[] data, String[] parms, Headers headers) {
        this.hashCode = Utilities.parseLongOrDefault(Utilities.bytesToString(data), 0L);
        this.md5 = headers.getHeader("Md5");
        // parms[0] is the requested fxid. On a mismatch fxid becomes -1, as for a missing header.
        int originalFxid = Utilities.parseIntOrDefault(parms[0], -1);
        // Both sides default to -1, so an unparsable parms[0] with a missing header compares equal
        // and fxid stays -1.
        this.fxid = Utilities.parseIntOrDefault(headers.getHeader("Fxid"), -1);
        if (originalFxid != this.fxid) {
            StringBuilder sb = new StringBuilder();
            sb.append("FXID mismatch in FXBundleHashResource.Init().  Asked for ").append(originalFxid);
            sb.append(" but received the hash code for ").append(this.fxid);
            this.fxid = -1;
        }
    }
}
