package tds.statref.model;

import tds.statref.util.Utilities;

public final class PagePosition extends Resource {
    public int endPage = 0;
    public int startPage = 0;

    @Override
    public void parseResponse(byte[] posData, String[] params, Headers extra) {
        String[] coords = Utilities.bytesToString(posData).split("\r", -1);
        if (coords.length >= 2) {
            this.startPage = Utilities.parseIntOrDefault(coords[0], 0);
            this.endPage = Utilities.parseIntOrDefault(coords[1], 0);
        }
    }
}
