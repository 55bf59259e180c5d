package tds.statref.model;

import java.util.ArrayList;

import tds.statref.util.AppSettings;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

/**
 * Represents a page of search results.
 */
public final class ResultPage extends Resource
{
	/**
	 * Initializes a new instance of the ResultPage class.
	 */
	public ResultPage()
	{
	}

	/**
	 * Initializes a new instance of the ResultPage class.
	 *
	 * @param content The raw content from the server.
	 */
	public ResultPage(final String content)
	{
		// The page is parsed immediately, so results is non-null after this constructor.
		this.parseResults(content);
	}

	/**
	 * Stores the last content item that was clicked.
	 */
	private static int lastFxId;
	/**
	 * These are static, so the last-clicked item is remembered across every ResultPage instance. A
	 * newly rendered page can then highlight the same row.
	 */
	private static int lastDocId;
	private static int lastScroll;

	/**
	 * Sets the last content item that was clicked.
	 *
	 * @param fxId    The fxID of the content item.
	 * @param docId   The docID within the content item.
	 * @param scroll  The document scroll id.
	 */
	public static void setLastClicked(final int fxId, final int docId, final int scroll)
	{
		// renderHtml compares each row against these three values together, and only a row
		// matching all three is highlighted.
		ResultPage.lastFxId = fxId;
		ResultPage.lastDocId = docId;
		ResultPage.lastScroll = scroll;
	}

	/**
	 * A numeric state value associated with this page.
	 */
	public int state;

	/**
	 * Contains the array of results from the server.
	 */
	public ArrayList<ResultItem> results = null;

	/**
	 * True if a misspelling is on record.
	 */
	public boolean hasMisspellings = false;

	/**
	 * True if there were no search results.
	 */
	public boolean noResults = false;

	/**
	 * Zero for no additional results, otherwise contains the count of additional EBMcalc results.
	 */
	public int additionalResults = 0;

	/**
	 * Contains the start color for the gradient fill.
	 */
	public String startColor = "#CAE6F6";

	/**
	 * Contains the ending color for the gradient.
	 */
	public String endColor = "#d0dae4";

	/**
	 * The number of titles that are inactive.
	 */
	public int inactiveTitles = 0;

	/**
	 * Parses the incoming data into ResultItem objects.
	 *
	 * @param content Raw data from the server.
	 */
	private void parseResults(final String content)
	{
		// Each server marker gives an empty list. Only the misspelling marker sets a flag, and
		// noResults stays false for all of them.
		if (content.equals("##NO_SEARCH_RESULTS"))
		{
			this.results = new ArrayList<ResultItem>(0);
		}
		else if (content.equals("##HAS_MISSPELLINGS"))
		{
			this.hasMisspellings = true;
			this.results = new ArrayList<ResultItem>(0);
		}
		else if (content.equals("##PARAMETER_ERROR"))
		{
			this.results = new ArrayList<ResultItem>(0);
		}
		else
		{
			String[] lines = content.split("\r");
			final ArrayList<ResultItem> items;
			// Splitting an empty string yields one empty element. It is replaced with an empty
			// array so no blank item is created, and noResults is set.
			if (StringUtils.isEmpty(content))
			{
				// create a zero-length array if there is no content
				lines = new String[0];
				items = new ArrayList<ResultItem>(0);
				this.noResults = true;
			}
			else
			{
				items = new ArrayList<ResultItem>(lines.length);
			}

			for (int ix = 0; ix < lines.length; ix++)
			{
				// Every line becomes an item, even a malformed one. A line with fewer than 9
				// fields gives an item whose strings are null.
				items.add(new ResultItem(lines[ix]));
			}

			this.results = items;
		}
	}

	/**
	 * Returns the search results as an HTML string.
	 * @return Returns the search results as an HTML string.
	 */
	public final String renderHtml()
	{
		// results is null until content has been parsed, so render only after the content
		// constructor or parseResponse has run.
		if (this.results.size() == 0)
		{
			return "No results were found.";
		}

		final StringBuilder h = new StringBuilder();
		// Font sizes scale with the document setting, e.g. 1.5 gives 13.5pt for the top block and
		// 12.0pt for the bottom block.
		final float textSize = AppSettings.getDocFontSize();
		h.append("<style type=\"text/css\">");
		h.append("a { color: Black; text-decoration: none; } ");
		h.append(".number { vertical-align: top }");
		h.append(" .nuggetmatch { background-color: #E8FFE8; } .startmatch { background-color: #E8FFE8; color: #BB0000; }");
		h.append(" .top { font-size: ");
		h.append(9 * textSize);
		h.append("pt; padding: 6px; ");
		h.append("background-image:-webkit-gradient(linear, left top, center bottom, color-stop(0, " + this.startColor + "), color-stop(1, " + this.endColor +
				")); ");
		h.append("border: 1px solid #999999; border-top-left-radius: 6px; border-top-right-radius: 6px; }");
		h.append(" .bottom { font-size: ");
		h.append(8 * textSize);
		h.append("pt; padding: 6px; border: 1px solid #999999; border-top: 0px; border-bottom-left-radius: 6px;");
		h.append(" border-bottom-right-radius: 6px; }");
		h.append(".lastclicked { background-image:-webkit-gradient(linear, left top, center bottom, color-stop(0, #ffdaa8), color-stop(1, #fff9ea)); }");
		h.append("</style>");
		// The script removes " lastclicked" (12 characters including the leading space) from every
		// element, then adds it to the element whose resultmeta is "fxID|docID|scroll". That
		// format must match the attribute written for each row below.
		h.append("<script type=\"text/javascript\">function SwapHighlight(fxID, docID, scroll){ var highlightedEles = document.getElementsByClassName('lastclicked'); for(var i = 0; i < highlightedEles.length; i++) { ")
			.append(" var idxLastClicked = highlightedEles[i].className.indexOf(' lastclicked'); ")
			.append(" if(idxLastClicked > -1) ")
			.append(" { ")
			.append("  highlightedEles[i].className = highlightedEles[i].className.substr(0, idxLastClicked) ")
			.append("   + highlightedEles[i].className.substr(idxLastClicked + 12); ")
			.append(" } ")
			.append("} ")
			.append("var nodeToHighlight = document.querySelector('[resultmeta=\"' + fxID + '|' + docID + '|' + scroll + '\"]'); ")
			.append("if(nodeToHighlight) { nodeToHighlight.className += ' lastclicked'; } ")
		.append("}</script>");

		// show the inactive title message
		if (this.inactiveTitles > 0)
		{
			h.append("<div style=\"margin-top: 15pt; margin-bottom: 15pt;\">");
			h.append(this.inactiveTitles);
			h.append((this.inactiveTitles > 1) ? " inactive titles were not searched." : " inactive title was not searched.");
			h.append(" <a href=\"javascript:window.interface.ResultClicked('-10', '1', '0', '');\" style=\"color:Blue;\">");
			h.append("[?]</a></div>");
		}

		h.append("<table style=\"border-collapse: collapse;\">");
		for (int i = 0; i < this.results.size(); i++)
		{
			final ResultItem r = this.results.get(i);
			h.append("<tr>");
			h.append("<td class=\"number\">");
			// Server numbers start at zero, so they are shown one-based.
			h.append(r.number + 1);
			h.append(".</td><td><a href=\"javascript:window.interface.ResultClicked('" + r.fxId + "', '" + r.docId + "', '" + r.scroll + "', '');\">");
			h.append("<div class=\"top");
			if (ResultPage.lastFxId == r.fxId && ResultPage.lastDocId == r.docId && ResultPage.lastScroll == r.scroll)
				h.append(" lastclicked");
			// Keep this "fx|doc|scroll" format in step with the selector in SwapHighlight.
			h.append("\" resultmeta=\"");
			h.append(r.fxId);
			h.append('|');
			h.append(r.docId);
			h.append('|');
			h.append(r.scroll);
			h.append("\"><div>");
			// summary carries the <b> markup built by ResultItem, so these values are inserted as
			// HTML.
			h.append(r.title);
			h.append("</div><div>");
			h.append(r.summary);
			h.append("</div></div><div class=\"bottom\">");
			h.append(r.snippet);
			h.append("</div></a></td></tr>");
		}
		h.append("</table>");

		if (this.additionalResults > 0)
		{
			h.append("<div style=\"margin-top: 20pt; margin-bottom: 10pt;\">");
			h.append("<a href=\"javascript:window.interface.ResultClicked('" + LinkResolver.medCalcTitleId + "', '1', '0', '');\" "
				+ "style=\"text-decoration: underline; color: #0088FF\">");
			h.append(this.additionalResults);
			h.append(" additional results in <span style=\"font-weight:bold;\">EBMcalc</span></a></div>");
		}

		return h.toString();
	}

	/**
	 * Parses the server response.
	 *
	 * @param payload The payload returned from the server.
	 * @param parms The URL parameters.
	 * @param headers The HTTP response headers.
	 */
	@Override
	public final void parseResponse(final byte[] payload, final String[] parms, final Headers headers)
	{
		// Parsing runs first and then the header is read. headers must be non-null, and a missing
		// or non-numeric value gives 0 additional results.
		this.parseResults(Utilities.bytesToString(payload));
		this.fields = parms;
		this.additionalResults = Utilities.parseIntOrDefault(headers.getHeader("Medcalcresults"), 0);
	}

	/**
	 * Contains the data fields.
	 */
	public String[] fields;

}
