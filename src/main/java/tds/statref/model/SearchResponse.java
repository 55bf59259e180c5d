package tds.statref.model;

import java.io.UnsupportedEncodingException;

import tds.statref.util.Utilities;

/**
 * Represents the search response from the server that indicates how many items were found on the search.
 */
public final class SearchResponse extends Resource
{
	/**
	 * Initializes a new instance of the SearchResponse class.
	 */
	public SearchResponse()
	{
	}

	/**
	 * Initializes a new instance of the SearchResponse class.
	 *
	 * @param rank     The server index for this item.
	 * @param count    The number of items found on this server.
	 * @param title    The title of the returned item.
	 * @param edition  The title of the edition.
	 * @param hasMisspellings True if a misspelling is on record.
	 * @param fields   The data fields.
	 * @param inactive The number of inactive titles that were not searched.
	 */
	public SearchResponse(final int rank, final int count, final String title,
		final String edition, final boolean hasMisspellings, final String[] fields, final int inactive)
	{
		this.rank = rank;
		this.count = count;
		// The title argument goes to heading and the edition argument goes to subtitle, so the
		// parameter names do not match the field names.
		this.subtitle = edition;
		this.heading = title;
		this.hasMisspellings = hasMisspellings;
		this.fields = fields;
		this.inactiveTitles = inactive;
	}

	/**
	 * The server index for this item.
	 */
	public int rank = -1;
	
	/**
	 * The number of items returned by the server.
	 */
	public int count = 0;
	
	/**
	 * The title of the returned item.
	 */
	public String heading;
	
	/**
	 * The title of the edition.
	 */
	public String subtitle;
	
	/**
	 * Contains the data fields.
	 */
	public String[] fields;
	
	/**
	 * True if a misspelling is on record.
	 */
	public boolean hasMisspellings = false;

	/**
	 * True if the payload was empty and therefore there are no data for this title.
	 */
	public boolean noData = false;
	
	/**
	 * The number of inactive titles that were not searched on the server.
	 */
	public int inactiveTitles = 0;

	/**
	 * Gets a message about the number of inactive titles.
	 * @return Returns a message string about the number of inactive titles.
	 */
	public final String getInactiveMessage()
	{
		String txt = "";
		// Returns an empty string for zero or negative counts. Otherwise the text starts with a
		// newline so it can be appended to other text, e.g. 3 gives "\n3 inactive titles were not
		// searched."
		if (this.inactiveTitles > 0)
		{
			if (this.inactiveTitles == 1)
			{
				txt = "\n" + this.inactiveTitles + " inactive title was not searched.";
			}
			else
			{
				txt = "\n" + this.inactiveTitles + " inactive titles were not searched.";
			}
		}

		return txt;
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
		try
		{
			// parms[0] and parms[1] are read before the empty-payload check, so parms needs at
			// least two entries even when there is no data. A shorter array throws, and that
			// exception is not caught here.
			this.fields = parms;
			this.heading = parms[0];
			this.subtitle = parms[1];
			if (payload == null || payload.length == 0)
			{
				// Only noData is set here. count and hasMisspellings keep whatever values they
				// already had.
				this.noData = true;
				return;
			} 
			final String content = new String(payload, "UTF-8");
			// The misspelling marker must match the whole payload exactly. In that case the count
			// is forced to zero.
			if (content.equals("##HAS_MISSPELLINGS"))
			{
				this.count = 0;
				this.hasMisspellings = true;
			}
			else
			{
				// Any payload that is not the marker is treated as the count, with 0 as the
				// default.
				this.count = Utilities.parseIntOrDefault(content, 0);
				this.hasMisspellings = false;
			}
		}
		catch (final UnsupportedEncodingException uee)
		{
			// UTF-8 is supported on every Java platform, so this branch only resets the parsed
			// values to empty defaults.
			this.count = 0;
			this.subtitle = "";
			this.heading = "";
			this.hasMisspellings = false;
		}
	}
}
