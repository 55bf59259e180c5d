/*
 * One table-of-contents node, either filled by XML listeners through field writes and copy() or
 * parsed from one U+258C separated text line.
 */
package tds.statref.imagecache;

import tds.statref.util.Utilities;

public final class TocNode {
    public boolean isFamily;
    public String title;
    public int entryId;
    public int tocId;
    public int startDoc;
    public int endDoc;
    public int offset;
    public int level;
    public String docUrl;
    public boolean isState;

    public TocNode() {
    }

    public TocNode(String dataString) {
        // Needs at least nine fields; field 7 is skipped, and endDoc and isState are never read
        // from text, so they keep their defaults of 0 and false.
        String[] fields = dataString.split("▌", -1);
        if (fields.length >= 9) {
            this.entryId = Utilities.parseIntOrDefault(fields[0], 0);
            this.tocId = Utilities.parseIntOrDefault(fields[1], 0);
            this.startDoc = Utilities.parseIntOrDefault(fields[2], 0);
            this.offset = Utilities.parseIntOrDefault(fields[3], 0);
            this.level = Utilities.parseIntOrDefault(fields[4], 0);
            // Only the exact text "1" counts as a family node.
            this.isFamily = fields[5].equals("1");
            this.title = Utilities.stripTags(fields[6]);
            this.docUrl = fields[8];
            return;
        }
        // Short lines mark the node invalid with -1 ids and null strings, but endDoc is left at 0.
        this.level = -1;
        this.offset = -1;
        this.startDoc = -1;
        this.tocId = -1;
        this.entryId = -1;
        this.title = null;
        this.docUrl = null;
        this.isFamily = false;
    }

    /**
     * Copies every field one by one; the strings are shared, which is harmless because they are
     * immutable.
     */
    public final TocNode copy() {
        TocNode copy = new TocNode();
        copy.title = this.title;
        copy.entryId = this.entryId;
        copy.tocId = this.tocId;
        copy.startDoc = this.startDoc;
        copy.offset = this.offset;
        copy.level = this.level;
        copy.isFamily = this.isFamily;
        copy.isState = this.isState;
        copy.docUrl = this.docUrl;
        copy.endDoc = this.endDoc;
        return copy;
    }
}
