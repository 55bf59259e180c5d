/*
 * Plain record of one title's metadata. It is filled from an argument list, left at defaults, or
 * parsed from a single delimited string.
 */
package tds.statref.imagecache;

import tds.statref.util.Utilities;

public final class TitleEntry {
    public int     titleId      = 0;
    public String  titleName    = "";
    public String  detail       = "";
    public boolean isLocked;
    public int     pageCount    = 0;
    public int     versionNumber= 0;
    public int     flags        = 0;
    public boolean isDictionary = false;
    public String  description;
    public boolean isFree       = false;
    public String  author       = "";
    public String  language     = "";
    public boolean isSubscribed = false;
    public int     sortOrder    = 1;

    /**
     *
     * @param tid title id
     * @param tn title name
     * @param tdetail title detail
     * @param pgCount page count
     * @param vNum version number
     * @param f flags
     * @param isDictionary is this book a dictionary
     */
    public TitleEntry(int tid, String tn, String tdetail, int pgCount, int vNum, int f, boolean isDictionary, String desc, boolean free, boolean subscribed) {
        // author, language, isLocked and sortOrder are not set here and keep their initial values
        // of "", "", false and 1.
        titleId         = tid;
        titleName       = tn;
        detail          = tdetail;
        pageCount       = pgCount;
        versionNumber   = vNum;
        flags           = f;
        this.isDictionary = isDictionary;
        description     = desc;
        isFree          = free;
        isSubscribed    = subscribed;
    }

    /**
     * All other fields keep their declared initial values.
     */
    public TitleEntry() {
        titleId       = 0;
        titleName     = "";
        detail        = "";
    }

    public TitleEntry(String item) {
        // A limit of -1 keeps trailing empty fields. For example, "12" + separator + "Name" +
        // separator gives three parts, and detail becomes "".
        String[] parts = item.split("\u258c", -1);

        // Without at least one separator the entry is blank: id 0 with an empty name and detail.
        if (parts.length >= 2) {
            // 0 is the default when the first part is not numeric.
            titleId   = Utilities.parseIntOrDefault(parts[0], 0);
            titleName = Utilities.stripTags(parts[1]);
            detail    = parts.length >= 3 ? parts[2] : "";
        } else {
            titleId   = 0;
            titleName = "";
            detail    = "";
        }
    }
}
