package tds.statref.model;

/**
 *Represents a token on a page that will be searched in the nuggets.
 */
public final class Token
{
	/**
	 * Initializes a new instance of the Token class.
	 * @param textInstance The token text.
	 */
	public Token(final String textInstance)
	{
		this.value = textInstance;
		// detail is final and always null from this constructor, so it never holds a resolved
		// value.
		this.detail = null;
	}
	
	/**
	 * The original value of the token.
	 */
	public final String value;
	
	/**
	 * The resolved value of the token.
	 */
	public final String detail;
}
