/*
 * Keeps a reply unparsed: body bytes, request parameters and headers are stored as given for the
 * caller to read. The two-argument constructor supplies a new Headers object instead.
 */
package tds.statref.model;

public final class RawResponse extends Resource {
    public byte[] body;
    public String[] parts;
    public Headers headers;

    public RawResponse() {
    }

    public RawResponse(byte[] body, String[] parts) {
        this.body = body;
        this.parts = parts;
        this.headers = new Headers();
    }

    // Resource
    @Override
    public void parseResponse(byte[] data, String[] parms, Headers headers) {
        this.body = data;
        this.parts = parms;
        this.headers = headers;
    }
}
