/*
 * Turns bibliography XML into a sorted map by wiring android.sax listeners on the entry and its
 * text child, then running one parse. The start listener remembers the entry's type attribute and
 * the text listener stores the body under that type. Both listeners share that state.
 */
package tds.statref.model;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.util.TreeMap;

import org.xml.sax.Attributes;

import tds.statref.util.StringUtils;

public final class BibliographyParser {
    // Maps each entry's "type" attribute to the text of its <text> child.
    public static TreeMap<String, String> parseBibliography(String bibliographyXml) {
        RootElement bibliography = new RootElement("bibliography");
        Element entry = bibliography.getChild("entry");
        Element text = entry.getChild("text");
        // A one-slot array lets both anonymous listeners read and write the current type, since
        // captured locals must be final.
        final String[] type = new String[1];
        final TreeMap<String, String> entries = new TreeMap<>();
        entry.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                type[0] = attributes.getValue("type");
            }
        });
        text.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (!StringUtils.isEmpty(type[0])) {
                    entries.put(type[0], body);
                    // Clearing the type means a second text inside the same entry is not stored. A
                    // later entry with the same type replaces the earlier value.
                    type[0] = "";
                }
            }
        });
        // If parsing fails, whatever entries were collected before the error are still returned.
        try {
            Xml.parse(bibliographyXml, bibliography.getContentHandler());
        } catch (Exception e) {
            StringUtils.isEmpty(bibliographyXml);
        }
        return entries;
    }
}
