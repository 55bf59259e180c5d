/*
 * Decodes a response body as a JSON array. The field ends up null when the text is not a valid
 * array, so readers must check for null before using it.
 */
package tds.statref.model;

import org.json.JSONArray;
import org.json.JSONException;

import tds.statref.util.Utilities;

public final class JsonResponse extends Resource {
    public JSONArray json;

    @Override
    public void parseResponse(byte[] data, String[] params, Headers extra) {
        String text = Utilities.bytesToString(data);
        try {
            this.json = new JSONArray(text);
        } catch (JSONException e) {
            this.json = null;
        }
    }
}
