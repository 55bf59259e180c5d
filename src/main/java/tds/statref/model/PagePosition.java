/*
 * Parses a server reply of two carriage-return-separated numbers into unread counts.
 */
package tds.statref.model;

import tds.statref.util.Utilities;

/**
 * The unread push counts of the two alert products, as UnreadPushCount answers them.
 */
public final class PagePosition extends Resource {
    public int newsUnread = 0;
    public int evidenceUnread = 0;

    @Override
    public void parseResponse(byte[] data, String[] params, Headers headers) {
        // The -1 limit keeps empty trailing fields, so "3\r5" yields evidence 3 and news 5. Text
        // with no separator leaves both counts at 0. A field that is not a number becomes 0.
        String[] counts = Utilities.bytesToString(data).split("\r", -1);
        if (counts.length >= 2) {
            this.evidenceUnread = Utilities.parseIntOrDefault(counts[0], 0);
            this.newsUnread = Utilities.parseIntOrDefault(counts[1], 0);
        }
    }
}
