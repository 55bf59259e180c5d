/*
 * Holds a credential string with a masked flag; toString returns the raw value, not a masked form.
 */
package tds.statref;

public final class Credentials
{
	private boolean masked = false;

	private String value;

	public Credentials(boolean masked, String value)
	{
		this.masked = masked;
		this.value = value;
	}

	public final boolean isMasked()
	{
		return masked;
	}

	public final String getValue()
	{
		return value;
	}

	@Override
	public final String toString()
	{
		return this.value;
	}
}
