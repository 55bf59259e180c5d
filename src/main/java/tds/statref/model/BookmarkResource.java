/*
 * Holds a bookmark's position (fxid, document and paragraph ids, plus either an anchor or a figure
 * flag) and fills it from a server reply. parseResponse first maps each known "##" status string
 * to a user-facing errorMessage. Any other non-empty reply is split into at least three
 * separator-delimited fields that give the ids. On every error path the id fields keep the values
 * they held before the call.
 */
package tds.statref.model;

import java.io.UnsupportedEncodingException;

import tds.statref.util.Utilities;

public final class BookmarkResource extends Resource {
    public int fxid = -1;
    public int docId = 1;
    public int paraId = 7;
    public boolean hasFigure = true;
    public String anchor = "";
    public String errorMessage = "";

    // constructors
    public BookmarkResource() {
    }

    public BookmarkResource(int fxid, int docId, int paraId, String anchor) {
        this.fxid = fxid;
        this.docId = docId;
        this.paraId = paraId;
        this.anchor = anchor;
    }

    public BookmarkResource(int fxid, int docId, int paraId, boolean hasFigure) {
        this.fxid = fxid;
        this.docId = docId;
        this.paraId = paraId;
        this.hasFigure = hasFigure;
    }

    public BookmarkResource(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    // Resource
    @Override
    public void parseResponse(byte[] data, String[] parms, Headers headers) {
        String val = "";
        // If UTF-8 decoding fails, val stays empty and the reply is reported as an unknown error.
        try {
            val = new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
        }
        if (val.equals("")) {
            errorMessage = "An unknown error has occurred.";
        }
        else if (val.equals("##PARAMETER_ERROR")) {
            errorMessage = "A data format error has occurred.  Are you using the latest version of this application?";
        }
        else if (val.equals("##TITLE_NOT_AVAILABLE")) {
            errorMessage = "This title is currently unavailable";
        }
        else if (val.equals("##NOT_SUPPORTED")) {
            errorMessage = "This bookmark type is not supported.";
        }
        else if (val.equals("##NOTE_ORPHANED")) {
            errorMessage = "This bookmark could not be resolved because the title it was attached to has changed.";
        }
        else if (val.equals("##BOOKMARK_NOT_FOUND")) {
            errorMessage = "This bookmark was not found on the server.";
        }
        else {
            // The -1 limit keeps trailing empty fields, so "12▌3▌" still gives three fields. There
            // the empty paraId field parses to the default 1, while a reply with only two fields
            // is a format error.
            String[] vals = val.split("▌", -1);
            if (vals.length >= 3) {
                this.fxid = Utilities.parseIntOrDefault(vals[0], -1);
                this.docId = Utilities.parseIntOrDefault(vals[1], 1);
                this.paraId = Utilities.parseIntOrDefault(vals[2], 1);
            }
            else {
                errorMessage = "A data format error has occurred.  Are you using the latest version of this application?";
            }
        }
    }
}
