package tds.statref.util;

/**
 * Provides decoding capability for HTML entity strings.
 */
public final class EntityDecoder {

  /**
   * Decodes HTML entities codes back into readable entities for characters including but not limited
   * to nbsp, gt, lt, reg, and copy.
   *
   * @param in  the string with encoded entities
   * @return the string with the entities decoded
   */
  public static String decodeEntities(String in) {
    if (StringUtils.isEmpty(in)) {
      return "";
    }
    int len = in.length();

    StringBuilder out = new StringBuilder(len);
    StringBuilder buf = new StringBuilder();
    boolean inEntity = false;

    for (int i = 0; i < len; i++) {
      char ch = in.charAt(i);

      switch (ch) {
        case ';':
          if (inEntity) {
            out.append(HtmlUtils.fromHtml("&" + buf.toString() + ";").toString());
            buf = new StringBuilder();
            inEntity = false;
          } else {
            out.append(ch);
          }
          break;
        case '&':
          if (inEntity) {
            //two &'s in a row, stop the first entity
            out.append('&');
            out.append(buf.toString());
            buf = new StringBuilder();
          } else {
            //watch for next ;
            inEntity = true;
          }
          break;
        case ' ':
          if (inEntity) {
            out.append('&');
            out.append(buf.toString());
            out.append(ch);
            buf = new StringBuilder();
            inEntity = false;
          } else {
            out.append(ch);
          }
          break;
        default:
          if (inEntity) {
            buf.append(ch);
          } else {
            out.append(ch);
          }
      }

    }
    if (inEntity) {
      //check if we need to add the & back
      out.append('&');
      String leftoverBuffer = buf.toString();
      if (!StringUtils.isEmpty(leftoverBuffer)) {
        out.append(leftoverBuffer);
      }
    }
    return out.toString();
  }

}
