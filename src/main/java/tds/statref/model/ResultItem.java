package tds.statref.model;

import tds.statref.util.Utilities;
import tds.statref.util.StringUtils;

/**
 * Parses a data line that represents a single search result item.  
 * Since search results are returned in an array,
 * each item in that array is contained in a delimited string.
 */
public final class ResultItem
{ 
	/**
	 * Initializes a new instance of the ResultItem class.
	 *
	 * @param line A delimited string of text that represents a single search result item.
	 */
	public ResultItem(final String line)
	{
		// The -1 limit keeps trailing empty fields, so a line that ends in blank fields still
		// splits into 9 parts. With fewer than 9 parts, every field keeps its default and the
		// strings stay null.
		String[] parts = line.split("\u258c", -1);
		if (parts.length >= 9)
		{
			this.number = Utilities.parseIntOrDefault(parts[0], 0);
			this.fxId = Utilities.parseIntOrDefault(parts[1], 0);
			this.docId = Utilities.parseIntOrDefault(parts[2], 0);
			this.scroll = Utilities.parseIntOrDefault(parts[3], 0);
			final String nth = parts[4];
			String closest = parts[5];
			this.snippet = parts[6];
			this.citation = parts[7];
			this.matchCount = Utilities.parseIntOrDefault(parts[8], 0);

			String[] bits = closest.split("\\|", -1);
			String ret;
			// An empty closest-match value means a root match. The bold nth text becomes the
			// summary.
			if (closest.equals("") || bits.length == 0)
			{
				// there is no closest match  so must be a root match
				this.section = "";
				this.title = "Front Matter";
				if (LinkResolver.useLocalAssets)
				{
					ret = Utilities.stripTags(nth);
				}
				else
				{
					ret = nth;
				}
					
				ret = Utilities.wrapText(ret);
				ret = "<b>" + ret + "</b>";
			}
			else
			{
				// Tags are stripped only when local assets are in use. Wrapping is always applied.
				for (int ix = 0; ix < bits.length; ix++)
				{
					if (LinkResolver.useLocalAssets)
					{
						bits[ix] = Utilities.stripTags(bits[ix]);
					}
					
					bits[ix] = Utilities.wrapText(bits[ix]);
				}
				
				// With a single path segment, both title and section are "Front Matter", and the
				// segment is shown in bold.
				if (bits.length == 1)
				{
					this.title = "Front Matter";
					ret = bits[0];
					this.section = "Front Matter";
					ret = "<b>" + ret + "</b>";
				}
				else
				{
					// The last path segment becomes both section and title. The first segment is
					// bolded before joining, e.g. "A|B|C" gives section "C" and a summary that
					// starts with "<b>A</b> » ".
					this.section = bits[bits.length - 1];
					this.title = this.section;
					bits[0] = "<b>" + bits[0] + "</b>";
					ret = StringUtils.join(" » ", bits, bits.length - 1);
				}
			}

			this.summary = ret;
			// Line breaks are added to the snippet only after all other fields are set.
			this.snippet = Utilities.insertLineBreaks(this.snippet, true);
		}
	}

	/**
	 * The count of this item from the server.
	 */
	public int number = 0;
	
	/**
	 * This id of the content item.
	 */
	public int fxId = 0;
	
	/**
	 * The documentment element id.
	 */
	public int docId = 0;
	
	/**
	 * The scroll number at the top of the page.
	 */
	public int scroll = 0;
	
	/**
	 * A snippet that represents the full text display.
	 */
	public String snippet;
	
	/**
	 * The citation of the journal.
	 */
	public String citation;
	
	/**
	 * The number of matches for this result found on this server.
	 */
	public int matchCount;
	
	/**
	 * The title of this content.
	 */
	public String title;
	
	/**
	 * If matched in a section, the name of the matching section.
	 */
	public String section;
	
	/**
	 * A summary to be displayed with the content.
	 */
	public String summary;
}
