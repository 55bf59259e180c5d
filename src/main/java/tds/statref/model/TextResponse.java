package tds.statref.model;

import java.io.UnsupportedEncodingException;

public final class TextResponse extends Resource {
    public Headers extras;
    public String text;

    public TextResponse() {
    }

    public TextResponse(String t) {
        this.text = t;
        this.extras = new Headers();
    }

    @Override
    public void parseResponse(byte[] data, String[] params, Headers extra) {
        this.extras = extra;
        try {
            this.text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.text = "";
        }
    }
}
