/*
 * Holds a response body decoded as UTF-8, together with the headers it arrived with. The string
 * constructor gives an empty Headers object so headers is never null.
 */
package tds.statref.model;

import java.io.UnsupportedEncodingException;

public final class TextResponse extends Resource {
    public Headers headers;
    public String text;

    public TextResponse() {
    }

    public TextResponse(String text) {
        this.text = text;
        this.headers = new Headers();
    }

    @Override
    public void parseResponse(byte[] data, String[] params, Headers headers) {
        this.headers = headers;
        try {
            // UTF-8 is always supported on Java, so the catch branch is only there because the
            // checked exception must be handled.
            this.text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.text = "";
        }
    }
}
