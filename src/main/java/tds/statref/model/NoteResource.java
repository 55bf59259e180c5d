/*
 * Holds the result of a note request. Status words in the reply become user-facing errorMessage
 * texts, and any other reply is read as a note id and revision separated by '|'. On success the
 * auth token and user id are copied from parms[4] and parms[5], so callers must pass at least six
 * parameters.
 */
package tds.statref.model;

import java.io.UnsupportedEncodingException;

public final class NoteResource extends Resource {
    public String noteId = "";
    public String authToken = "";
    public String userId = "";
    public String revision = "";
    public String errorMessage = "";
    public String subscriptionId = "";

    public NoteResource() {
    }

    public NoteResource(String subscriptionId, String noteId) {
        this.subscriptionId = subscriptionId;
        this.noteId = noteId;
    }

    @Override
    public void parseResponse(byte[] data, String[] parms, Headers headers) {
        String val = "";
        try {
            // A decoding failure leaves val empty, which is reported as an unknown error.
            val = new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
        }
        if (val.equals("")) {
            errorMessage = "An unknown error has occurred.";
        }
        else if (val.equals("false")) {
            errorMessage = "Session Expired";
        }
        else if (val.equals("notavailable")) {
            errorMessage = "This title is currently unavailable";
        }
        else if (val.equals("outofdate")) {
            errorMessage = "This title has been updated since you last accessed it.  Please go back and enter this title again.";
        }
        else if (val.equals("denied")) {
            errorMessage = "Access Denied";
        }
        else if (val.equals("toomany")) {
            errorMessage = "You have too many notes.  Please delete some, then try again.";
        }
        else {
            // With limit -1, "abc|" still gives two fields, so the revision may be empty; fields
            // after the second are ignored.
            String[] vals = val.split("\\|", -1);
            if (vals.length > 1) {
                noteId = vals[0];
                revision = vals[1];
                authToken = parms[4];
                userId = parms[5];
            }
            else {
                errorMessage = "A data format error has occurred.  Are you using the latest version of this application?";
            }
        }
    }
}
