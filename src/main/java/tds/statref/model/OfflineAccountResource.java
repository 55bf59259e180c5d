/*
 * Reads the offline account file from a reply. The body becomes accountInfo, the Signature header
 * gives the Base64-decoded signature, and the Accountkey header gives the key that
 * ResourceCache.saveConfig stores. Checks run in order and each later failure overwrites
 * errorMessage, so the last problem found is the one reported. saveConfig writes nothing while
 * errorMessage is set.
 */
package tds.statref.model;

import java.io.IOException;

import tds.statref.util.Base64Encoder;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class OfflineAccountResource extends Resource {
    public byte[] signature;
    public String accountInfo;
    public String accountKey = "";
    public String errorMessage = "";
    public boolean accountKeyInvalid = false;

    // Resource
    @Override
    public void parseResponse(byte[] data, String[] parms, Headers headers) {
        this.accountInfo = Utilities.bytesToString(data);
        // A body starting with ## is a server error code, translated for display.
        if (this.accountInfo.startsWith("##")) {
            this.errorMessage = Utilities.translateErrorCode(this.accountInfo);
        }
        if (StringUtils.isEmpty(this.accountInfo)) {
            this.errorMessage = "An internal error occurred regarding the offline account information file.  Please try again later.  Contact technical support if the problem persists.";
        }
        // accountKeyInvalid is true only for the exact header value "1".
        this.accountKeyInvalid = headers.getHeader("Accountkeyinvalid").equals("1");
        String signatureHeader = headers.getHeader("Signature");
        this.accountKey = headers.getHeader("Accountkey");
        // A missing signature skips the key check entirely; when only the key is missing,
        // signature stays null rather than empty.
        if (StringUtils.isEmpty(signatureHeader)) {
            this.errorMessage = "An error occured verifying the offline account information file.  Please try again later.  Contact technical support if the problem persists.";
            this.signature = new byte[0];
        } else if (StringUtils.isEmpty(this.accountKey)) {
            this.errorMessage = "An error occured verifying the offline account information file metadata.  Please try again later.  Contact technical support if the problem persists.";
            this.accountKey = "";
        } else {
            try {
                this.signature = Base64Encoder.decode(signatureHeader);
            } catch (IOException e) {
                this.errorMessage = "The offline account information file could not be verified due to a corrupted signature.  Please try again later.  Contact technical support if the problem persists.";
                this.signature = new byte[0];
            }
        }
    }
}
