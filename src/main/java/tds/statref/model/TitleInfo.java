package tds.statref.model;

import android.text.Spanned;
import android.text.SpannedString;

import java.util.TreeMap;

import tds.jni.ShadowSvrInterface;
import tds.statref.util.HtmlUtils;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class TitleInfo extends Resource {
    public Spanned bibliography;
    public Spanned title;

    public TitleInfo() {
    }

    private TitleInfo(String titleText, String biblioXml) {
        TreeMap<String, String> bibliography = BibliographyParser.parseBibliography(biblioXml);
        try {
            String copyright = bibliography.get("Copyright");
            String publisher = bibliography.get("Publisher");
            // A missing map entry becomes an empty string, which keeps "null" out of the generated
            // HTML.
            if (copyright == null) {
                copyright = "";
            }
            if (publisher == null) {
                publisher = "";
            }
            // The title is set before the publisher check, so it still shows when the bibliography
            // is left blank.
            this.title = HtmlUtils.fromHtml("<font color=\"Maroon\"><b>" + titleText + "</b></font>");
            if (StringUtils.isEmpty(publisher)) {
                this.bibliography = new SpannedString("");
                return;
            }
            this.bibliography = HtmlUtils.fromHtml("<font color=\"Black\">" + copyright + "<br/><br/><b>Publisher</b>: " + publisher + "</font>");
        } catch (Exception e) {
            StringUtils.isEmpty(biblioXml);
            // On failure only the title is replaced with a notice. The bibliography keeps whatever
            // value it had.
            this.title = HtmlUtils.fromHtml("<font color=\"Maroon\">Title information was unable to load.</font>");
        }
    }

    public static TitleInfo load(int referenceId) {
        String titleText = ShadowSvrInterface.getBundleObjectText(referenceId, "title");
        String bibliography = ShadowSvrInterface.getBundleObjectText(referenceId, "bibliography");
        return new TitleInfo(titleText, bibliography);
    }

    // Server data is the title and bibliography separated by U+258C.
    @Override
    public void parseResponse(byte[] data, String[] params, Headers extra) {
        String[] parts = Utilities.bytesToString(data).split("\u258c", -1);
        if (parts.length >= 2) {
            this.title = HtmlUtils.fromHtml("<font color=\"Maroon\"><b>" + parts[0] + "</b></font>");
            this.bibliography = HtmlUtils.fromHtml("<font color=\"Black\">" + parts[1] + "</font>");
            return;
        }
        this.title = new SpannedString("");
        this.bibliography = new SpannedString("");
    }
}
