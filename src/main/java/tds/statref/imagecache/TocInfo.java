/*
 * Builds a list of title entries from one of three sources and indexes it by titleId in three
 * sorted maps. The XML constructor reads toc/title/entry elements. parseStatus reads
 * carriage-return separated status text whose title lines hold U+258C separated fields.
 * parseResponse reads a server body plus an optional Medcalc header. Each path fills entries first
 * and calls buildMaps last, so the maps match the list only once parsing ends. Recognised status
 * words set error flags and a user message instead of titles, and medcalc titles are recorded in
 * the shared static LinkResolver.medCalcTitleId.
 */
package tds.statref.imagecache;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import tds.statref.model2.ContentType;
import tds.statref.model.Headers;
import tds.statref.model.LinkResolver;
import tds.statref.model.Resource;
import tds.statref.model.StorageHelper;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

/**
 * Title list parsed from the status text or a toc XML document, with lookups keyed by titleId built
 * from that list.
 */
public final class TocInfo extends Resource {
    /**
     * Empty means no error; each failure path sets a user-facing message here.
     */
    public String errorMessage;
    public ArrayList<TitleEntry> entries;
    /**
     * Keyed by titleId and filled from each entry's author, not its name.
     */
    public Map<Integer, String> titlesById;
    /**
     * Keyed by titleId and filled from titleName.
     */
    public Map<Integer, String> namesById;
    public Map<Integer, TitleEntry> entriesById;
    public boolean isInvalid;
    public boolean isNotInstalled;
    public boolean isWrongDevice;
    public boolean isCorrupt;
    public boolean isLicensed;
    public boolean isExpired;
    /**
     * Stays -1 until parseStatus sees a dictionary entry.
     */
    private int medcalcEntryId;

    public TocInfo() {
        this.errorMessage = "";
        this.isInvalid = false;
        this.isNotInstalled = false;
        this.isWrongDevice = false;
        this.isCorrupt = false;
        this.isLicensed = false;
        this.isExpired = false;
        this.medcalcEntryId = -1;
        this.entries = new ArrayList<>();
        this.titlesById = new TreeMap<>();
        this.namesById = new TreeMap<>();
        this.entriesById = new TreeMap<>();
    }

    public TocInfo(String content) {
        this.errorMessage = "";
        this.isInvalid = false;
        this.isNotInstalled = false;
        this.isWrongDevice = false;
        this.isCorrupt = false;
        this.isLicensed = false;
        this.isExpired = false;
        this.medcalcEntryId = -1;
        this.entries = new ArrayList<>();
        this.titlesById = new TreeMap<>();
        this.namesById = new TreeMap<>();
        this.entriesById = new TreeMap<>();
        RootElement root = new RootElement("toc");
        Element title = root.getChild("title");
        Element entry = title.getChild("entry");
        TitleEntry titleEntry = new TitleEntry();
        // One mutable titleEntry is shared by all listeners and rewritten per title, so it must be
        // copied when the title ends. A missing or unparsable id leaves titleId at -1.
        title.setStartElementListener(attrs -> {
            titleEntry.titleId = Utilities.parseIntOrDefault(attrs.getValue("id"), -1);
            titleEntry.titleName = "";
        });
        entry.setStartElementListener(attrs -> {
            // The XML attributes map onto differently named fields: EndDoc goes to pageCount,
            // Offset to versionNumber and Level to flags.
            titleEntry.pageCount = Utilities.parseIntOrDefault(attrs.getValue("EndDoc"), -1);
            titleEntry.versionNumber = Utilities.parseIntOrDefault(attrs.getValue("Offset"), -1);
            titleEntry.flags = Utilities.parseIntOrDefault(attrs.getValue("Level"), -1);
        });
        entry.getChild("data").setEndTextElementListener(body -> titleEntry.titleName = body);
        // Copies the shared holder so later titles do not overwrite entries already added; detail,
        // description and the flags carry whatever the holder holds.
        title.setEndElementListener(() -> entries.add(new TitleEntry(titleEntry.titleId, titleEntry.titleName, titleEntry.detail,
                titleEntry.pageCount, titleEntry.versionNumber, titleEntry.flags, titleEntry.isDictionary,
                titleEntry.description, titleEntry.isFree, titleEntry.isSubscribed)));
        try {
            Xml.parse(content, root.getContentHandler());
        } catch (Exception ex) {
            // Titles parsed before the failure are dropped, leaving an empty list that is still
            // passed to buildMaps.
            entries = new ArrayList<>();
            errorMessage = "Unable to read title information.";
            isCorrupt = true;
        }
        buildMaps();
    }

    public static TocInfo parseStatus(String content) {
        TocInfo result = new TocInfo();
        // Empty text yields a TocInfo with no titles, no error and empty maps.
        if (StringUtils.isEmpty(content)) {
            return result;
        }
        if (content.equals("WRONG DEVICE")) {
            result.errorMessage = "This device is not activated.";
            result.isWrongDevice = true;
        } else if (content.equals("EXPIRED") || content.equals("NOT STARTED")) {
            String root = StorageHelper.getDirPath(ContentType.Internal);
            File configFile = new File(root + "config");
            File configSFile = new File(root + "config_s");
            if (configFile.exists() && configSFile.exists()) {
                result.errorMessage = "Your subscription has expired.  If you believe this is in error, please verify the current date and time in your device's settings, then try logging in with your account credentials.";
                result.isExpired = true;
                // Clears the config files and persists the message so later status checks can show
                // it.
                StorageHelper.clearConfigFiles();
                StorageHelper.writeErrorMessage(result.errorMessage);
            } else {
                result.errorMessage = "No certificate is installed.";
                result.isNotInstalled = true;
            }
        } else if (content.equals("CORRUPT")) {
            result.isCorrupt = true;
            result.errorMessage = "Some offline-mode files are corrupt.  Please try logging in again with your account credentials to proceed.";
        } else if (content.equals("INVALID")) {
            result.isInvalid = true;
            result.errorMessage = "Some offline-mode files are invalid.  Please try logging in again with your account credentials to proceed.";
        }
        // Unrecognised status words leave errorMessage empty and are parsed as title text like
        // normal content.
        if (StringUtils.isEmpty(result.errorMessage)) {
            String[] lines = content.split("\r");
            if (lines.length >= 2) {
                result.isLicensed = Utilities.isTrue(lines[1]);
                for (int i = 2; i < lines.length; i++) {
                    String line = lines[i];
                    TitleEntry entry = new TitleEntry();
                    // Fields of a title line are separated by U+258C
                    String[] parts = line.split("▌", -1);
                    // A line with fewer than seven fields is still added below as an unfilled
                    // TitleEntry.
                    if (parts.length >= 7) {
                        entry.titleId = Utilities.parseIntOrDefault(parts[0], 0);
                        entry.language = parts[1];
                        entry.titleName = Utilities.stripTags(parts[2]);
                        entry.isDictionary = Utilities.isTrue(parts[3]);
                        entry.description = parts[4];
                        entry.isFree = Utilities.isTrue(parts[5]);
                        entry.isLocked = Utilities.isTrue(parts[6]);
                        int index = entry.language.indexOf(".");
                        // Author is the language field up to its first dot, for example "X.Y"
                        // gives "X", or the whole field when it has no dot.
                        entry.author = index >= 0 ? entry.language.substring(0, index) : entry.language;
                        // Matches "medcalc" in any case but "EBMcalc" only exactly; when several
                        // locked titles match, the last one wins.
                        if (entry.isLocked && (entry.titleName.toLowerCase(Locale.US).contains("medcalc") || entry.titleName.contains("EBMcalc"))) {
                            LinkResolver.medCalcTitleId = entry.titleId;
                        }
                        if (parts.length >= 8) {
                            entry.isSubscribed = Utilities.isTrue(parts[7]);
                        }
                        if (parts.length >= 9) {
                            // An unparsable value defaults to 4, so it maps to 1. For example "2"
                            // gives 512, while "4" or "abc" give 1. With fewer than nine fields
                            // sortOrder is left untouched.
                            int intVal = Utilities.parseIntOrDefault(parts[8], 4);
                            if (intVal == 1) {
                                entry.sortOrder = 256;
                            } else if (intVal == 2) {
                                entry.sortOrder = 512;
                            } else if (intVal == 3) {
                                entry.sortOrder = 1024;
                            } else if (intVal == 5) {
                                entry.sortOrder = 2048;
                            } else if (intVal == 6) {
                                entry.sortOrder = 4096;
                            } else {
                                entry.sortOrder = 1;
                            }
                        }
                    }
                    // Titles 40 and 41 are left out of the list and the maps.
                    if (entry.titleId != 40 && entry.titleId != 41) {
                        result.entries.add(entry);
                    }
                    // Runs even for the excluded ids 40 and 41, so the last dictionary line seen
                    // sets the id.
                    if (entry.isDictionary) {
                        result.medcalcEntryId = entry.titleId;
                    }
                }
            }
        } else {
            // Reached only when a status word set a message. Any stored message replaces it and
            // also sets isExpired, on top of flags such as isWrongDevice or isCorrupt.
            String errorMsg = StorageHelper.readErrorMessage();
            if (!StringUtils.isEmpty(errorMsg)) {
                result.errorMessage = errorMsg;
                result.isExpired = true;
            }
        }
        result.buildMaps();
        return result;
    }

    // Inserts the entry before the first one whose name is not smaller, ignoring case
    private static void insertSorted(ArrayList<TitleEntry> entries, TitleEntry entry) {
        int insertIndex;
        // Scans linearly and stops at the first name that is equal or greater, so an equal name
        // goes before the existing one. For example, "b" into ["a","c"] lands at index 1.
        for (insertIndex = 0; insertIndex < entries.size() && entry.titleName.compareToIgnoreCase(entries.get(insertIndex).titleName) > 0; insertIndex++) {
        }
        entries.add(insertIndex, entry);
    }

    /**
     * Duplicate titleIds keep both list entries, but the maps hold the later one. The maps are not
     * cleared, so keys from an earlier build remain.
     */
    private void buildMaps() {
        for (int i = 0; i < this.entries.size(); i++) {
            this.titlesById.put(this.entries.get(i).titleId, this.entries.get(i).author);
            this.namesById.put(this.entries.get(i).titleId, this.entries.get(i).titleName);
            this.entriesById.put(this.entries.get(i).titleId, this.entries.get(i));
        }
    }

    public final int getMedcalcEntryId() {
        return this.medcalcEntryId;
    }

    @Override
    public final void parseResponse(byte[] bytes, String[] cookies, Headers headers) {
        String content = Utilities.bytesToString(bytes);
        String[] titles = content.split("\r");
        // An empty body would split into one blank line, so the array is replaced to avoid adding
        // an empty entry.
        if (content.length() == 0) {
            titles = new String[0];
            this.errorMessage = "Unable to retrieve data from server.";
        }
        this.entries = new ArrayList<>(titles.length);
        for (String str : titles) {
            this.entries.add(new TitleEntry(str));
        }
        String medCalcId = headers.getHeaderValue("Medcalc");
        if (!StringUtils.isEmpty(medCalcId)) {
            // The header value is parsed as one title line, placed in name order and recorded as
            // the shared medcalc id.
            TitleEntry medcalc = new TitleEntry(medCalcId);
            insertSorted(this.entries, medcalc);
            LinkResolver.medCalcTitleId = medcalc.titleId;
        }
        buildMaps();
    }
}
