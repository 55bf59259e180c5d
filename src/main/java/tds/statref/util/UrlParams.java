/*
 * Extracts fxid, docid, anchor or offset, and docaddress values from a URL string in the
 * constructor, leaving -1 or an empty string for any key not found.
 */
package tds.statref.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses document link parameters from a URL.
 */
public final class UrlParams {
  public String url;
  public int fxid = -1;
  public int docId = -1;
  public String docAddress = "";
  public int anchorOffset = -1;

  private static Pattern fxidPattern = Pattern.compile("fxid=(\\d+)", Pattern.CASE_INSENSITIVE);
  private static Pattern docIdPattern = Pattern.compile("docid=(\\d+)", Pattern.CASE_INSENSITIVE);
  private static Pattern anchorPattern = Pattern.compile("(anchor|offset)=(\\d+)", Pattern.CASE_INSENSITIVE);
  /**
   * The lazy match stops the value at the first &, # or end of string; the value is kept as
   * written, without URL decoding.
   */
  private static Pattern docAddressPattern = Pattern.compile("docaddress=(.*?)(&|#|$)", Pattern.CASE_INSENSITIVE);

  /**
   * Example: "view?DocId=42&offset=5#top" gives docId 42 and anchorOffset 5, with fxid -1 and
   * docAddress empty.
   */
  public UrlParams(String url) {
    this.url = url;

    Matcher fxidMatcher = fxidPattern.matcher(url);
    Matcher docIdMatcher = docIdPattern.matcher(url);
    Matcher anchorMatcher = anchorPattern.matcher(url);
    Matcher docAddrMatcher = docAddressPattern.matcher(url);

    if (fxidMatcher.find() && fxidMatcher.groupCount() > 0) {
      fxid = Utilities.parseIntOrDefault(fxidMatcher.group(1), -1);
    }
    if (docIdMatcher.find() && docIdMatcher.groupCount() > 0) {
      docId = Utilities.parseIntOrDefault(docIdMatcher.group(1), 1);
    }
    if (anchorMatcher.find() && anchorMatcher.groupCount() > 1) {
      // Group 2 holds the digits, since group 1 is the anchor or offset key word.
      anchorOffset = Utilities.parseIntOrDefault(anchorMatcher.group(2), 7);
    }
    if (docAddrMatcher.find() && docAddrMatcher.groupCount() > 0) {
      docAddress = docAddrMatcher.group(1);
    }
  }
}
