/*
 * Parses a reply of carriage-return separated lines into two parallel lists, where keys.get(i)
 * pairs with values.get(i). Each line is split into a key and value by a separator character;
 * lines with fewer than two fields are skipped and extra fields are ignored.
 */
package tds.statref.model;

import java.util.ArrayList;

import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class PairListResource extends Resource {
    public ArrayList<String> keys;
    public ArrayList<String> values;

    public PairListResource() {
        keys = new ArrayList<>();
        values = new ArrayList<>();
    }

    @Override
    public void parseResponse(byte[] data, String[] parms, Headers headers) {
        final String response = Utilities.bytesToString(data);
        if (!StringUtils.isBlank(response)) {
            for (String pair : response.split("\r", -1)) {
                String[] kv = pair.split("▌", -1);
                if (kv.length >= 2) {
                    this.keys.add(kv[0]);
                    this.values.add(kv[1]);
                }
            }
        }
    }
}
