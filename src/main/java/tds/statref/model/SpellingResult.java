package tds.statref.model;

import java.util.ArrayList;

import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

/**
 * Represents spelling suggestions from the server.
 */
public final class SpellingResult extends Resource
{
	/**
	 * Initializes a new instance of the SpellingResult class.
	 */
	public SpellingResult()
	{
	}

	/**
	 * Initializes a new instance of the SpellingResult class.
	 *
	 * @param content Raw content from the server.
	 * @param original The original text entered by the user.
	 */
	public SpellingResult(final String content, final String original)
	{
		// query is set before parsing because the no-suggestions message quotes it.
		this.query = original;
		this.parseSuggestions(content, original);
	}

	/**
	 * Contains spelling suggestions.
	 */
	public ArrayList<DelimitedRecord> suggestions;

	/**
	 * Contains the returned server message.
	 */
	public String message = "";
	
	/**
	 * Contains the original text typed by the user.
	 */
	public String query = "";

	/**
	 * Parses the server response.
	 * @param content The content to parse.
	 * @param query The query to be parsed.
	 */
	private void parseSuggestions(final String content, final String query)
	{
		// Each server marker gives an empty list and a user-facing message. suggestions is never
		// null after parsing.
		if (content.equals("##NO_SUGGESTIONS"))
		{
			this.message = "No spelling suggestions are available for \"" + query + "\".";
			this.suggestions = new ArrayList<DelimitedRecord>(0);
		} 
		else if (content.equals("##NO_SEARCH_RESULTS"))
		{
			this.message = "No search is on record.  Please go back and try your search again.";
			this.suggestions = new ArrayList<DelimitedRecord>(0);
		} 
		else
		{
			String[] lines = content.split("\r");
			ArrayList<DelimitedRecord> items;

			// Splitting an empty string yields one empty element. It is replaced with an empty
			// array so no blank record is created.
			if (StringUtils.isEmpty(content))
			{
				// create a zero-length array if there is no content
				lines = new String[0];
				items = new ArrayList<DelimitedRecord>(0);
				this.message = "Unable to retrieve data from server.";
			}
			else
			{
				items = new ArrayList<DelimitedRecord>(lines.length);
			}

			for (int ix = 0; ix < lines.length; ix++)
			{
				// Each carriage-return-separated line becomes one record.
				items.add(new DelimitedRecord(lines[ix]));
			}

			this.suggestions = items;
		}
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
		// parms needs at least one entry. The stored query is replaced by parms[0] before parsing.
		this.query = parms[0];
		this.parseSuggestions(Utilities.bytesToString(payload), this.query);
	}
}
