package tds.statref.model;

import tds.statref.util.Utilities;

/**
 * Represents a content item that has been deleted.
 */
public final class DeletedContent extends Resource
{
	/**
	 * The text that has been deleted.
	 */
	private String text;
	
	/**
	 * The link to the new location.
	 */
	private String link;
	
	/**
	 * Gets the text to display to the user.
	 * @return Returns the message string.
	 */
	public final String getText()
	{
		return this.text;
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
		// The payload text is kept as the message shown to the user.
		this.text = Utilities.bytesToString(payload);
		// link is null when no parameters were passed.
		this.link = (parms.length > 0) ? parms[0] : null;
	}
	
	/**
	 * Gets the address of the redirection link.
	 * @return Returns the address.
	 */
	public final String getLink()
	{
		return this.link;
	}
}
