/*
 * Carries a message for the user and how to show it, as a Resource that is built directly instead
 * of being parsed from a response.
 */
package tds.statref.model;

/**
 * A message for the user instead of a result: a transport failure, an expired session or a local
 * error. RequestTask hands it to the listener's onFailure.
 */
public class MessageResponse extends Resource {
	public String message;
	public NotificationDuration duration;
	/**
	 * True when the session is gone and the login screen is shown.
	 */
	public boolean clearSession;
	/**
	 * True when the message is not shown while offline use is disabled in local-asset mode.
	 */
	public boolean offlineOnly;

	public MessageResponse(String message, NotificationDuration duration, boolean clearSession, boolean offlineOnly) {
		this.message = message;
		this.duration = duration;
		this.clearSession = clearSession;
		this.offlineOnly = offlineOnly;
	}

	/**
	 * Empty: the constructor sets every field, and any response data passed here is ignored.
	 */
	@Override
	public void parseResponse(byte[] data, String[] params, Headers headers) {
	}
}
