/*
 * Parses table-of-contents data into a root node and a flat list of child TocNodes, either from
 * XML in the constructor or from delimited server text in parseContent. The constructor picks the
 * XML form by substring: smartmatch documents yield a flat list of tile elements, localtoc and
 * tocChunk documents put the first entry in rootEntry and the rest in entries, and tocChunk drops
 * entries with empty titles. Listeners share one mutable node and store copies, so each stored
 * node is independent. getIndentedTitles turns the list into display strings indented by level.
 */
package tds.statref.imagecache;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import java.util.ArrayList;

import tds.statref.model.Headers;
import tds.statref.model.Resource;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class TocLoader extends Resource {
    /**
     * Null until the constructor or parseContent runs; callers of getIndentedTitles are covered by
     * its null check.
     */
    public ArrayList<TocNode> entries;
    /**
     * Keeps the text last given to a constructor or parseContent.
     */
    public String rawContent;
    public TocNode rootEntry;
    public String errorMessage;

    public TocLoader() {
        this.entries = null;
        this.errorMessage = "";
        this.rawContent = "";
        this.rootEntry = null;
    }

    public TocLoader(String content) {
        this.entries = null;
        this.errorMessage = "";
        this.rawContent = "";
        this.rootEntry = null;
        this.rawContent = content;
        this.entries = new ArrayList<>();
        if (!StringUtils.isEmpty(content)) {
            // Shared by every listener below; each listener rewrites its fields and stores
            // node.copy(), never the node itself.
            TocNode node = new TocNode();
            if (content.contains("<smartmatch")) {
                RootElement root = new RootElement("smartmatch");
                // The element name is "tile". tocId is never set in this form, so it keeps the int
                // default of 0 from the copy source.
                Element title = root.getChild("tile");
                title.setStartElementListener(attrs -> {
                    node.startDoc = Utilities.parseIntOrDefault(attrs.getValue("StartDoc"), -1);
                    node.endDoc = Utilities.parseIntOrDefault(attrs.getValue("EndDoc"), -1);
                    node.offset = Utilities.parseIntOrDefault(attrs.getValue("Offset"), -1);
                    node.level = Utilities.parseIntOrDefault(attrs.getValue("Level"), -1);
                    node.isFamily = Utilities.isTrue(attrs.getValue("Family"));
                    node.title = "";
                });
                title.setEndTextElementListener(body -> {
                    node.title = Utilities.stripTags(body);
                    this.entries.add(node.copy());
                });
                try {
                    Xml.parse(content, root.getContentHandler());
                } catch (Exception ex) {
                    this.entries = new ArrayList<>();
                    // Nodes added before the failure are discarded.
                    this.errorMessage = "Unable to read TOC information.";
                }
            } else if (content.contains("<localtoc")) {
                RootElement root = new RootElement("localtoc");
                Element title = root.getChild("title");
                Element entry = title.getChild("entry");
                // The title's id is kept on the shared node, so every following entry inherits
                // that tocId until the next title.
                title.setStartElementListener(attrs -> node.tocId = Utilities.parseIntOrDefault(attrs.getValue("id"), -1));
                entry.setStartElementListener(attrs -> {
                    node.startDoc = Utilities.parseIntOrDefault(attrs.getValue("StartDoc"), -1);
                    node.endDoc = Utilities.parseIntOrDefault(attrs.getValue("EndDoc"), -1);
                    node.offset = Utilities.parseIntOrDefault(attrs.getValue("Offset"), -1);
                    node.level = Utilities.parseIntOrDefault(attrs.getValue("Level"), -1);
                    node.isFamily = Utilities.isTrue(attrs.getValue("Family"));
                    node.isState = Utilities.isTrue(attrs.getValue("State"));
                    node.title = "";
                });
                entry.getChild("data").setEndTextElementListener(body -> node.title = Utilities.stripTags(body));
                // The first entry is the root node, the rest are its children
                entry.setEndElementListener(() -> {
                    // The first completed entry becomes rootEntry, even when its title is empty.
                    if (this.rootEntry == null) {
                        this.rootEntry = node.copy();
                    } else {
                        this.entries.add(node.copy());
                    }
                });
                try {
                    Xml.parse(content, root.getContentHandler());
                } catch (Exception ex) {
                    this.entries = new ArrayList<>();
                    this.errorMessage = "Unable to read TOC information.";
                }
            } else {
                RootElement root = new RootElement("tocChunk");
                Element title = root.getChild("title");
                Element entry = title.getChild("entry");
                title.setStartElementListener(attrs -> node.tocId = Utilities.parseIntOrDefault(attrs.getValue("id"), -1));
                entry.setStartElementListener(attrs -> {
                    node.startDoc = Utilities.parseIntOrDefault(attrs.getValue("StartDoc"), -1);
                    node.endDoc = Utilities.parseIntOrDefault(attrs.getValue("EndDoc"), -1);
                    node.offset = Utilities.parseIntOrDefault(attrs.getValue("Offset"), -1);
                    node.level = Utilities.parseIntOrDefault(attrs.getValue("Level"), -1);
                    node.isFamily = Utilities.isTrue(attrs.getValue("Family"));
                    node.isState = Utilities.isTrue(attrs.getValue("State"));
                    node.title = "";
                });
                entry.getChild("data").setEndTextElementListener(body -> node.title = Utilities.stripTags(body));
                entry.setEndElementListener(() -> {
                    // Entries without data text are skipped entirely, so the first titled entry
                    // becomes the root.
                    if (!StringUtils.isEmpty(node.title)) {
                        if (this.rootEntry == null) {
                            this.rootEntry = node.copy();
                        } else {
                            this.entries.add(node.copy());
                        }
                    }
                });
                try {
                    Xml.parse(content, root.getContentHandler());
                } catch (Exception ex) {
                    this.entries = new ArrayList<>();
                    this.errorMessage = "Unable to read TOC information.";
                }
            }
        } else {
            // Empty or null content gives an empty list and an error, with rootEntry left null.
            this.errorMessage = "Unable to read TOC information.";
        }
    }

    public final void parseContent(String content) {
        String[] dataCols;
        this.rawContent = content;
        if (content.contains("▌")) {
            dataCols = content.split("\r");
            ArrayList<TocNode> entries = new ArrayList<>(dataCols.length - 1);
            this.rootEntry = new TocNode(dataCols[0]);
            for (int i = 1; i < dataCols.length; i++) {
                entries.add(new TocNode(dataCols[i]));
            }
            // A reply holding only the root line still sets rootEntry but reports no contents.
            if (entries.size() == 0) {
                this.errorMessage = "No Table of Contents data was received.";
            }
            this.entries = entries;
        } else {
            this.entries = new ArrayList<>(0);
            // Known server error strings map to user messages; for example "##Bad DocID" gives the
            // application error and an empty reply gives the retrieval error. An empty reply lands
            // here because it has no separator.
            this.errorMessage = content.equals("##Title is Closed") ? "This title is currently unavailable." :
                    content.equals("0:##Failed to expand node") ? "There was an error accessing this section of the Table of Contents." :
                            content.equals("##Bad FxId") || content.equals("##Bad DocID") || content.equals("##Bad Offset") || content.equals("##PARENT_NULL") ? "An application error has occurred." :
                                    content.length() == 0 ? "Unable to retrieve data from server." : "An unknown error has occurred.";
        }
    }

    @Override
    public final void parseResponse(byte[] bytes, String[] cookies, Headers headers) {
        String content = Utilities.bytesToString(bytes);
        this.parseContent(content);
    }

    public final String[] getIndentedTitles() {
        String[] descs;
        if (this.entries == null || this.entries.size() == 0) {
            descs = new String[0];
        } else {
            descs = new String[this.entries.size()];
            // Depth is measured from the first entry, not the shallowest. With levels 2, 3 and 4
            // the prefixes are "", two spaces and four spaces, and a level below the first gets no
            // indent because the loop ends when indent is not positive.
            int minDepth = this.entries.get(0).level;
            for (int i = 0; i < this.entries.size(); i++) {
                int indent = this.entries.get(i).level - minDepth;
                StringBuilder sb;
                for (sb = new StringBuilder(); indent-- > 0; sb.append("  ")) {
                }
                sb.append(this.entries.get(i).title);
                descs[i] = sb.toString();
            }
        }
        return descs;
    }
}
