package tds.statref.model;

/**
 * Represents a message sent to the user of the application.
 */
public final class MessageResult extends MessageResponse
{
	/**
	 * Initializes a new instance of the MessageResult class.
	 * @param message The message to display.
	 * @param duration The duration to show this message.
	 */
	public MessageResult(final String message, final NotificationDuration duration)
	{
		// Every MessageResult passes the same fixed true/false flags, so only the message and
		// duration vary.
		super(message, duration, true, false);
	}
}
